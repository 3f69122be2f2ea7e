// Stand-in for the app store's in-app update information (the store does not run here): the update
// availability that UpdateChecker answers, with the store's codes: 1 = no update available, 2 = update available.
package update;

public class UpdateResult {
    private final int status;

    public UpdateResult(int status) {
        this.status = status;
    }

    public int getStatus() {
        return status;
    }
}
