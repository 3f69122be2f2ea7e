// Stand-in for the app store's in-app review information (the store does not run here): what
// StayAuthClient.authenticate answers and StayAuthClient.launch takes; it carries nothing.
package rating;

public class StayAuthResult {
    StayAuthResult() {
    }
}
