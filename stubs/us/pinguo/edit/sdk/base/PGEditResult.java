// Stand-in for the PinGuo edit SDK's result: the path of the edited picture.
package us.pinguo.edit.sdk.base;

public class PGEditResult {
    private final String returnPhotoPath;

    PGEditResult(String returnPhotoPath) {
        this.returnPhotoPath = returnPhotoPath;
    }

    public String getReturnPhotoPath() {
        return returnPhotoPath;
    }
}
