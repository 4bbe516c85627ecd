/*
 * Tells EventBus subscribers which profile image, ICON or PHOTO, ImageTarget has just written to
 * disk.
 */
package co.priveza.brewmaster.model;

public class ProfileImageUpdatedEvent {
    public static final int ICON = 0;
    public static final int PHOTO = 1;

    private int mType = ICON;

    public ProfileImageUpdatedEvent(int type) {
        this.mType = type;
    }

    public int getType() {
        return mType;
    }
}
