/*
 * Shows a brewer illustration whose water fill follows live scale readings. The fragment is
 * created with a brewer name and picks that brewer's layout in onCreateView, keeping the image's
 * ClipDrawable. Between onCreate and onDestroy it is registered on the default EventBus. Each
 * WeightEvent is turned into a capacity by onEvent and then into a clip level by setWaterHeight.
 * The brewer name is saved in onSaveInstanceState and restored in onCreate, so a recreated
 * fragment inflates the same layout.
 */
package co.priveza.brewmaster.view;

import android.graphics.Bitmap;
import android.graphics.drawable.ClipDrawable;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import androidx.fragment.app.Fragment;

import co.priveza.brewmaster.R;
import co.priveza.brewmaster.model.WeightEvent;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;

public final class RemoteScaleFragment extends Fragment{

    private static final String KEY_CONTENT = "TestFragment:Content";
    private final static int GRAM = 0;
    private final static int OZ = 1;

    /**
     * The two literals differ, so the comparison is false and the four-name list is used;
     * onCreateView matches mContent against these entries, so they must stay in step with the
     * adapter's list.
     */
    String[] CONTENT = ("brewmaster".equals("brewmaster_jp") ? new String[]{"Chemex", "Clever", "Espresso"} : new String[]{"V60", "Chemex", "Clever","Espresso"});
    Bitmap bitmap;
    EventBus bus  = EventBus.getDefault();
    private ImageView  coffeeWaterImage;
    private ClipDrawable mImageDrawable;
    /**
     * Set by onCreateView; it chooses both the capacity passed from onEvent and the multiplier
     * used in setWaterHeight.
     */
    private boolean  isEspressoMode = false;

    /**
     * Brewer name, set directly by newInstance; the saved-state bundle is what carries it across
     * recreation. Any name not in CONTENT, including this default, gets the espresso layout.
     */
    private String mContent = "???";

    public static RemoteScaleFragment newInstance(String in) {
        RemoteScaleFragment fragment = new RemoteScaleFragment();
        fragment.mContent = in;

        return fragment;
    }


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);



        // Registration happens before the view exists, so early events reach setWaterHeight while
        // mImageDrawable is still null and are dropped there.
        bus.register(this);
        if ((savedInstanceState != null) && savedInstanceState.containsKey(KEY_CONTENT)) {
            mContent = savedInstanceState.getString(KEY_CONTENT);
        }
    }

    @Override
    public void onDestroy(){
        super.onDestroy();
        bus.unregister(this);

    }

    @Subscribe
    public void onEvent(WeightEvent event) {
        // Only the OZ unit is treated as ounces; any other unit value, GRAM included, takes the
        // gram capacities. The second argument is the divisor setWaterHeight applies to the
        // weight.
        if(event.weight.getUnit() == OZ){
            if(isEspressoMode){
                setWaterHeight((float)event.weight.getValue(), (float)2.0);
            }else{
                setWaterHeight((float)event.weight.getValue(), (float)70.17544);
            }
        }else{
            if(isEspressoMode){
                setWaterHeight((float)event.weight.getValue(), 57);
            }else{
                setWaterHeight((float)event.weight.getValue(), 2000);
            }
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View fragmentView;
        if("brewmaster".equals("brewmaster_jp")){
            if(mContent.equals(CONTENT[0])) {
                isEspressoMode = false;
                fragmentView = inflater.inflate(R.layout.fragment_chemex, container, false);
                coffeeWaterImage = (ImageView) fragmentView.findViewById(R.id.p1_coffee_chemex);
                mImageDrawable = (ClipDrawable) coffeeWaterImage.getDrawable();

            }else if(mContent.equals(CONTENT[1])){
                isEspressoMode = false;
                fragmentView = inflater.inflate(R.layout.fragment_clever, container, false);
                coffeeWaterImage = (ImageView) fragmentView.findViewById(R.id.p1_coffee_clever);
                mImageDrawable = (ClipDrawable) coffeeWaterImage.getDrawable();
            }else {
                isEspressoMode = true;
                fragmentView = inflater.inflate(R.layout.fragment_espresso, container, false);
                coffeeWaterImage = (ImageView) fragmentView.findViewById(R.id.p1_coffee_espresso);
                mImageDrawable = (ClipDrawable) coffeeWaterImage.getDrawable();
            }
        }else{

                // Names are checked in list order, and a name matching none of the first three
                // falls to the espresso branch. Each cast assumes the layout's image holds a
                // ClipDrawable.
                if(mContent.equals(CONTENT[0])){
                    isEspressoMode = false;
                    fragmentView = inflater.inflate(R.layout.fragment_v60, container, false);
                    coffeeWaterImage = (ImageView) fragmentView.findViewById(R.id.p1_coffee_v60);
                    mImageDrawable = (ClipDrawable) coffeeWaterImage.getDrawable();

                }else if(mContent.equals(CONTENT[1])){
                    isEspressoMode = false;
                    fragmentView = inflater.inflate(R.layout.fragment_chemex, container, false);
                    coffeeWaterImage = (ImageView) fragmentView.findViewById(R.id.p1_coffee_chemex);
                    mImageDrawable = (ClipDrawable) coffeeWaterImage.getDrawable();

                }else if(mContent.equals(CONTENT[2])){
                    isEspressoMode = false;
                    fragmentView = inflater.inflate(R.layout.fragment_clever, container, false);
                    coffeeWaterImage = (ImageView) fragmentView.findViewById(R.id.p1_coffee_clever);
                    mImageDrawable = (ClipDrawable) coffeeWaterImage.getDrawable();
                }else {
                    isEspressoMode = true;
                    fragmentView = inflater.inflate(R.layout.fragment_espresso, container, false);
                    coffeeWaterImage = (ImageView) fragmentView.findViewById(R.id.p1_coffee_espresso);
                    mImageDrawable = (ClipDrawable) coffeeWaterImage.getDrawable();
                }
        }

        return fragmentView;
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Stores the brewer name under KEY_CONTENT, where onCreate looks for it.
        outState.putString(KEY_CONTENT, mContent);
    }

    // Caps the weight at 2000 and maps it onto the clip level of the water image.
    public void setWaterHeight(float weight, float ratioToWater) {

        // The cap applies to the raw value before dividing, in whichever unit the event carried.
        if (weight > 2000.0f) {
            weight = (float) 2000.0;
        }

        if(mImageDrawable!=null){
            if(isEspressoMode){
                // Example: espresso in grams gives 28.5 / 57 × 10000 × 0.4 = 2000.
                mImageDrawable.setLevel((int)(((weight)/ratioToWater)*10000.0f*0.4));
            }else{
                // Example: grams with capacity 2000 give 500 / 2000 × 10000 × 2 = 5000, and 1000 g
                // reaches 10000.
                mImageDrawable.setLevel((int)(((weight)/ratioToWater)*10000.0f*2.0f));
            }

        }
    }
}
