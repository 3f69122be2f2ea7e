/*
 * Supplies three server lists to callers through typed callbacks: locations together with the IDs
 * of locations that have active stays, account vehicles, and merchants. Each server reply is kept
 * in a file under the app's cache directory. A load first checks that type's cache file, and when
 * the file passes the age test it is parsed and delivered. Otherwise, and also on a read error or
 * unparseable locations or vehicles, the list is requested through ApiClient. A server reply is
 * written to the cache file, then parsed, stored in static fields that hold the last loaded data,
 * and passed to the callback. Server errors show an error dialog for locations and merchants and a
 * retry dialog for vehicles.
 */
package app.data;

import app.core.Prefs;
import app.dialogs.ErrorDialog;
import app.dialogs.RetryDialog;

import android.content.Context;

import com.obratra.android.R;
import com.obratra.android.io.Request.LocationsRequest;
import com.obratra.android.io.Response.LocationsResponse;
import com.obratra.android.io.Response.MerchantsResponse;
import com.obratra.android.io.Response.VehiclesResponse;
import com.obratra.android.objects.Location;
import com.obratra.android.objects.Merchant;
import com.obratra.android.objects.Vehicle;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;

/**
 * Loads locations, vehicles and merchants, caching the server responses
 * in files in the cache directory.
 */
public abstract class MerchantLoader {

    /**
     * Each constant maps to one cache file (Locations.dat, Vehicles.dat or Merchants.dat) in
     * deleteCacheFile and in the load and write methods.
     */
    public enum MerchantDataType {
        Locations,
        Vehicles,
        Merchants
    }

    //Last loaded data
    private static Location[] locations;
    /**
     * Filled from the same response as locations, and always replaced together with it.
     */
    private static int[] activeStayLocationIds;
    private static Vehicle[] vehicles;
    private static Merchant[] merchants;

    /**
     * Empty marker type that lets one loadData entry accept any of the three callbacks; the switch
     * casts it back to the right one.
     */
    public interface CacheCallback {
    }

    public interface LocationsCallback extends CacheCallback {
        /**
         * tag is handed back unchanged from the loadData call that started the load.
         */
        void onLocationsReady(Location[] locations, int[] activeStayLocationIds, String tag);
    }

    public interface VehiclesCallback extends CacheCallback {
        void onVehiclesReady(Vehicle[] vehicles, String tag);
    }

    public interface MerchantListListener extends CacheCallback {
        void onMerchantListReady(Merchant[] merchants, String tag);
    }

    /**
     * Removes only the files; the static last-loaded arrays keep their values.
     */
    public static void clearAll(Context context) {
        deleteCacheFile(context, MerchantDataType.Locations);
        deleteCacheFile(context, MerchantDataType.Vehicles);
        deleteCacheFile(context, MerchantDataType.Merchants);
    }

    /**
     * Package-visible entry used by the server callbacks, which always writes the file before
     * parsing and delivery.
     */
    static void cacheLocations(Context context, LocationsCallback callback, String response, String tag) {
        writeLocationsFile(context, callback, response, tag);
    }

    static void cacheMerchants(Context context, MerchantListListener callback, String response, String tag) {
        writeMerchantsFile(context, callback, response, tag);
    }

    static void cacheVehicles(Context context, VehiclesCallback callback, String response, String tag) {
        writeVehiclesFile(context, callback, response, tag);
    }

    /**
     * Loads the specified data type, from the cache file or the server.
     *
     * @param context  the context to use for loading.
     * @param callback receives the loaded data
     * @param type     MerchantDataType to specify what kind of data should be loaded
     * @param tag      a tag useful for caller
     */
    public static void loadData(Context context, CacheCallback callback, MerchantDataType type, String tag) {
        // The callback must implement the interface that matches type, or the cast throws
        // ClassCastException. A null type throws NullPointerException in the switch.
        switch (type) {
            case Locations:
                loadLocations(context, (LocationsCallback) callback, tag);
                break;
            case Merchants:
                loadMerchants(context, (MerchantListListener) callback, tag);
                break;
            case Vehicles:
                loadVehicles(context, (VehiclesCallback) callback, tag);
                break;
        }
    }

    /**
     * Loads the vehicles; for a callback written as a lambda.
     */
    public static void loadData(Context context, VehiclesCallback callback, MerchantDataType type, String tag) {
        // The cast selects the CacheCallback overload. Without it, this call would resolve to this
        // same method and recurse endlessly.
        loadData(context, (CacheCallback) callback, type, tag);
    }

    /**
     * Loads the specified data type into the cache, for callers that need no result.
     */
    public static void loadData(Context context, MerchantDataType type) {
        // IgnoreResult implements all three callbacks, so the cast in the switch succeeds for any
        // type; the tag is null.
        loadData(context, new IgnoreResult(), type, null);
    }

    /**
     * The empty bodies mean the data still reaches the cache file and the static fields, but
     * nobody is told.
     */
    private static class IgnoreResult implements LocationsCallback, VehiclesCallback, MerchantListListener {
        public void onLocationsReady(Location[] locations, int[] activeStayLocationIds, String tag) { }
        public void onVehiclesReady(Vehicle[] vehicles, String tag) { }
        public void onMerchantListReady(Merchant[] merchants, String tag) { }
    }

    /**
     * Reads the locations from the cache file if it is still valid,
     * otherwise fetches them from the server.
     */
    private static void loadLocations(Context context, LocationsCallback callback, String tag) {
        try {
            File cacheFile = new File(context.getCacheDir(), "Locations.dat");
            // The cache is used only when the current time minus the file's last-modified time is
            // negative, that is, when the file's timestamp lies ahead of the clock. In every other
            // case the server is asked.
            if (cacheFile.exists() && (System.currentTimeMillis() - cacheFile.lastModified() < 0)) {
                BufferedReader br = new BufferedReader(new FileReader(cacheFile));
                // One readLine reads the whole reply, because the stored response has no line
                // breaks; ApiClient joins lines when it reads.
                String response = br.readLine();
                br.close();
                LocationsResponse parsed = LocationsResponse.fromJSONString(response);
                // Unparseable cache content falls back to the server instead of delivering
                // nothing.
                if (parsed == null) {
                    fetchLocationsFromServer(context, callback, tag);
                } else {
                    // The static fields are updated before the callback, so code that reads them
                    // from inside the callback sees the new data.
                    locations = parsed.locations;
                    activeStayLocationIds = parsed.activeStayLocationIDs;
                    callback.onLocationsReady(locations, activeStayLocationIds, tag);
                }
            } else {
                fetchLocationsFromServer(context, callback, tag);
            }
        } catch (IOException e) {
            // Read failures, including the file vanishing between the exists check and the open,
            // fall back to the server.
            fetchLocationsFromServer(context, callback, tag);
        }
    }

    private static void loadMerchants(Context context, MerchantListListener callback, String tag) {
        try {
            File cacheFile = new File(context.getCacheDir(), "Merchants.dat");
            // Uses the same age rule as the locations cache.
            if (cacheFile.exists() && (System.currentTimeMillis() - cacheFile.lastModified() < 0)) {
                BufferedReader br = new BufferedReader(new FileReader(cacheFile));
                String response = br.readLine();
                br.close();
                MerchantsResponse parsed = MerchantsResponse.fromJSONString(response);

                merchants = parsed.merchants;
                callback.onMerchantListReady(merchants, tag);

            } else {
                fetchMerchantsFromServer(context, callback, tag);
            }
        } catch (IOException e) {
            fetchMerchantsFromServer(context, callback, tag);
        }
    }

    private static void loadVehicles(Context context, VehiclesCallback callback, String tag) {
        try {
            File cacheFile = new File(context.getCacheDir(), "Vehicles.dat");
            if (cacheFile.exists() && (System.currentTimeMillis() - cacheFile.lastModified() < 0)) {
                BufferedReader br = new BufferedReader(new FileReader(cacheFile));
                String response = br.readLine();
                br.close();
                VehiclesResponse parsed = VehiclesResponse.fromJSONString(response);
                if (parsed == null) {
                    fetchVehiclesFromServer(context, callback, tag);
                } else {
                    vehicles = parsed.getVehicles();
                    callback.onVehiclesReady(vehicles, tag);
                }
            } else {
                fetchVehiclesFromServer(context, callback, tag);
            }
        } catch (IOException e) {
            fetchVehiclesFromServer(context, callback, tag);
        }
    }

    private static void deliverLocations(LocationsCallback callback, String response, String tag) {
        LocationsResponse parsed = LocationsResponse.fromJSONString(response);
        // A null parse ends silently: no callback runs, and the static fields keep their old
        // values.
        if (parsed == null) {
            return;
        }
        locations = parsed.locations;
        activeStayLocationIds = parsed.activeStayLocationIDs;
        callback.onLocationsReady(locations, activeStayLocationIds, tag);
    }

    private static void deliverMerchants(MerchantListListener callback, String response, String tag) {
        MerchantsResponse parsed = MerchantsResponse.fromJSONString(response);
        if (parsed == null) {
            return;
        }
        merchants = parsed.merchants;
        callback.onMerchantListReady(merchants, tag);
    }

    private static void deliverVehicles(VehiclesCallback callback, String response, String tag) {
        VehiclesResponse vehicleResponse = VehiclesResponse.fromJSONString(response);
        if (vehicleResponse == null) {
            return;
        }
        vehicles = vehicleResponse.getVehicles();
        callback.onVehiclesReady(vehicles, tag);
    }

    private static void writeLocationsFile(Context context, LocationsCallback callback, String response, String tag) {
        try {
            File cacheFile = new File(context.getCacheDir(), "Locations.dat");
            cacheFile.createNewFile();
            // createNewFile does nothing if the file already exists, and FileWriter with append
            // false truncates it, so the file holds only the latest reply.
            BufferedWriter bw = new BufferedWriter(new FileWriter(cacheFile, false));
            bw.write(response);
            bw.close();
            deliverLocations(callback, response, tag);
        } catch (IOException e) {
            // Delivery happens whether or not the write succeeded, so an unwritable cache
            // directory only loses the cache, not the result.
            deliverLocations(callback, response, tag);
        }
    }

    private static void writeMerchantsFile(Context context, MerchantListListener callback, String response, String tag) {
        try {
            File cacheFile = new File(context.getCacheDir(), "Merchants.dat");
            cacheFile.createNewFile();
            BufferedWriter bw = new BufferedWriter(new FileWriter(cacheFile, false));
            bw.write(response);
            bw.close();
            deliverMerchants(callback, response, tag);
        } catch (IOException e) {
            deliverMerchants(callback, response, tag);
        }
    }

    private static void writeVehiclesFile(Context context, VehiclesCallback callback, String response, String tag) {
        try {
            File cacheFile = new File(context.getCacheDir(), "Vehicles.dat");
            cacheFile.createNewFile();
            BufferedWriter bw = new BufferedWriter(new FileWriter(cacheFile, false));
            bw.write(response);
            bw.close();
            deliverVehicles(callback, response, tag);
        } catch (IOException e) {
            deliverVehicles(callback, response, tag);
        }
    }


    public static void deleteCacheFile(Context context, MerchantDataType type) {
        String filename;
        switch (type) {
            case Locations:
                filename = "Locations.dat";
                break;
            case Vehicles:
                filename = "Vehicles.dat";
                break;
            case Merchants:
                filename = "Merchants.dat";
                break;
            default:
                // Unreachable with the current constants, but required so that filename is
                // definitely assigned.
                return;
        }

        // delete() reports failure only through its boolean result, which is not checked, so a
        // missing file is not an error.
        new File(context.getCacheDir(), filename).delete();
    }

    /**
     * Fetches locations from the server in the background.
     */
    private static void fetchLocationsFromServer(Context context, LocationsCallback callback, String tag) {
        LocationsRequest request = new LocationsRequest();
        // Asks for every location, with the language code taken from the user's saved language in
        // Prefs.
        request.requestType = "ALL";
        request.cultureCode = Prefs.getLanguage(context).getCode();

        // A null view means the request runs without any progress indicator.
        new ApiClient().getLocations(
                context,
                request.toString(),
                null,
                new ApiClient.ApiCallback() {
                    @Override
                    public void errorHappened(String errorMessage, ApiClient.ApiResult responseType) {
                        // On failure only an error dialog appears and the callback is never
                        // called, so a caller waiting on it gets nothing.
                        ErrorDialog.create(context,context.getString(R.string.error_get_locations)).show();
                    }

                    @Override
                    public void receivedResult(String response, ApiClient.ApiResult responseType) {
                    // Success goes through cacheLocations, so the file is written before the
                    // callback fires.
                    cacheLocations(context, callback, response, tag);
                    }
                });
    }

    /**
     * fetches the merchants from the server in the background.
     */
    private static void fetchMerchantsFromServer(Context context, MerchantListListener callback, String tag) {
        // Like the other fetches, this passes no view, so no progress indicator is shown.
        new ApiClient().getMerchants(
                context,
                null,
                new ApiClient.ApiCallback() {
                    @Override
                    public void errorHappened(String errorMessage, ApiClient.ApiResult responseType) {
                        ErrorDialog.create(context,context.getString(R.string.error_get_merchants)).show();
                    }

                    @Override
                    public void receivedResult(String response, ApiClient.ApiResult responseType) {
                        cacheMerchants(context, callback, response, tag);

                    }
                });
    }

    /**
     * fetches the vehicles from the server in the background.
     */
    static void requestVehicles(Context context, VehiclesCallback callback, String tag) {
    // Goes straight to the server and skips the cache check; the retry dialog uses it to repeat
    // the fetch.
    fetchVehiclesFromServer(context, callback, tag);
    }

    private static void fetchVehiclesFromServer(Context context, VehiclesCallback callback, String tag) {
        new ApiClient().getAccountVehicles(
                context,
                null,  // disable showing progress during load
                new ApiClient.ApiCallback() {
                    @Override
                    public void errorHappened(String errorMessage, ApiClient.ApiResult responseType) {
                        // Retry reruns the fetch with the same callback and tag. Each new failure
                        // opens another dialog, so retries continue for as long as the user keeps
                        // choosing them.
                        RetryDialog.create(context,() -> {
                            requestVehicles(context,callback,tag);
                        },context.getString(R.string.error_get_vehicles),context.getString(R.string.retry)).show();
                    }

                    @Override
                    public void receivedResult(String response, ApiClient.ApiResult responseType) {
                        cacheVehicles(context, callback, response, tag);
                    }
                });
    }

}
