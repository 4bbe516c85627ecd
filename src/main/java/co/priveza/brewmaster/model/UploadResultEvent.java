/*
 * Carries an upload outcome as an int code; the class defines 1 for success and -1 for failure.
 */
package co.priveza.brewmaster.model;

public class UploadResultEvent {
    public static final int RESULT_SUCCEED = 1;
    public static final int RESULT_FAILED = -1;
    public int resultCode;
    public UploadResultEvent (int resultCode) {
        this.resultCode = resultCode;
    }
}
