/*
 * Renders markers for the Google Maps clustering utility. Single items get a pin bitmap chosen by
 * three flags, and only groups of more than 21 items become cluster markers. By default, cluster
 * icons come from a shared IconGenerator that draws a filled circle inside an outline ring. They
 * are cached per size bucket in a SparseArray, so each bucket's bitmap is built once. Pins for
 * locations whose id is in the public locationIds array use the list variants. The item title is
 * set on the MarkerOptions before the marker exists and again on the Marker afterwards.
 */
package app.core;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.LayerDrawable;
import android.graphics.drawable.ShapeDrawable;
import android.graphics.drawable.shapes.OvalShape;
import android.util.SparseArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.BitmapDescriptor;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.maps.android.clustering.Cluster;
import com.google.maps.android.clustering.ClusterItem;
import com.google.maps.android.clustering.ClusterManager;
import com.google.maps.android.clustering.view.DefaultClusterRenderer;
import com.google.maps.android.ui.IconGenerator;
import com.google.maps.android.ui.SquareTextView;
import com.obratra.android.R;
import com.obratra.android.objects.Location;
import com.obratra.android.objects.ObraTraClusterItem;

public class ClusterRenderer extends DefaultClusterRenderer {
    /**
     * Both colours are resource ids, resolved with ctx.getColor when an icon is built.
     */
    private final int normalColor = R.color.cluster_normal;
    private final int selectedColor = R.color.cluster_selected;
    public int[] locationIds = null;
    private final IconGenerator iconGenerator;
    private final float density;
    /**
     * buildBackground reads this once while the constructor runs, and onBeforeClusterRendered
     * reads it for every cluster.
     */
    private boolean useCountIcon = false;
    private Context ctx;
    /**
     * This is the inner layer of the shared background. Its paint colour is set just before each
     * cached icon is made, so the colour in effect at that moment is baked into that bucket's
     * bitmap.
     */
    private ShapeDrawable fillDrawable;
    /**
     * Maps a bucket value to its BitmapDescriptor. Clusters that fall into the same bucket reuse
     * one bitmap.
     */
    private SparseArray iconCache = new SparseArray();


    public ClusterRenderer(Context context, GoogleMap map, ClusterManager clusterManager, int[] locationIds) {
        super(context, map, clusterManager);
        setAnimation(false);
        ctx = context;
        density = context.getResources().getDisplayMetrics().density;

        iconGenerator = new IconGenerator(context);
        // The view carries the id amu_text, which IconGenerator uses for the text, so the content
        // view is set before the text appearance and before makeIcon(text).
        iconGenerator.setContentView(createIconView(context));
        iconGenerator.setTextAppearance(R.style.amu_ClusterIcon_TextAppearance);
        // buildBackground reads ctx and density, so both must be assigned above this call.
        iconGenerator.setBackground(buildBackground());
        this.locationIds = locationIds;
    }

    private SquareTextView createIconView(Context context) {
        SquareTextView mClusterIconGeneratorView = new SquareTextView(context);
        mClusterIconGeneratorView.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        mClusterIconGeneratorView.setId(R.id.amu_text);
        // Padding is 12 dp converted to pixels: 24 px on each side at density 2.0.
        int twelveDpi = (int) (12 * density);
        mClusterIconGeneratorView.setPadding(twelveDpi, twelveDpi, twelveDpi, twelveDpi);
        return mClusterIconGeneratorView;
    }

    /**
     * Stacks two ovals. The outline fills the whole bounds and the fill is inset by 2 dp, so a
     * ring in the selected colour shows around the fill; at density 3 the ring is 6 px wide. The
     * count-icon branch returns an empty LayerDrawable and leaves fillDrawable null.
     */
    private LayerDrawable buildBackground() {
        if (useCountIcon) {
            Drawable[] layers = new Drawable[0];
            return new LayerDrawable(layers);
        }
        int strokeColor = ctx.getColor(selectedColor);
        fillDrawable = new ShapeDrawable(new OvalShape());

        ShapeDrawable outline = new ShapeDrawable(new OvalShape());
        outline.getPaint().setColor(strokeColor);

        Drawable[] layers = new Drawable[2];
        layers[0] = outline;
        layers[1] = fillDrawable;
        LayerDrawable layerDrawable = new LayerDrawable(layers);
        int strokeWidth = (int) (density * 2);

        // Index 1 is the fill layer, so only the fill is inset and the outline stays full size.
        layerDrawable.setLayerInset(1, strokeWidth, strokeWidth, strokeWidth, strokeWidth);
        return layerDrawable;
    }

    @Override
    protected void onClusterItemRendered(ClusterItem item, Marker marker) {
        // Both item callbacks cast, so the cluster manager must hold only ObraTraClusterItem
        // instances; any other item type throws ClassCastException.
        renderClusterItemLabel((ObraTraClusterItem) item, marker);
    }

    @Override
    protected void onBeforeClusterItemRendered(ClusterItem item, MarkerOptions markerOptions) {
        renderClusterItem((ObraTraClusterItem) item, markerOptions);
    }

    protected void renderClusterItemLabel(ObraTraClusterItem item, Marker mapMarker) {
        // The default handling runs first, then the icon is replaced with the pin from
        // getItemIcon, which decodes a drawable on every render.
        super.onClusterItemRendered(item, mapMarker);
        mapMarker.setIcon(getItemIcon(item));
        String zoneID = item.getTitle();
        mapMarker.setTitle(zoneID);
    }

    protected void renderClusterItem(ObraTraClusterItem item, MarkerOptions markerOptions) {
        // Only the title is set before the marker exists; the pin icon is applied afterwards in
        // renderClusterItemLabel.
        super.onBeforeClusterItemRendered(item, markerOptions);
        String zoneID = item.getTitle();
        markerOptions.title(zoneID);
    }

    @Override
    protected void onBeforeClusterRendered(Cluster cluster, MarkerOptions markerOptions) {
        // This branch creates a new IconGenerator for every cluster, uses the
        // clustercountcontainer layout as content and does not cache the result.
        if (useCountIcon) {
            IconGenerator clusterIconGenerator = new IconGenerator(ctx);
            Drawable illustration = ctx.getDrawable(R.drawable.clustericonbackground);
            clusterIconGenerator.setBackground(illustration);

            LayoutInflater inflater = (LayoutInflater) ctx.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            View layout = inflater.inflate(R.layout.clustercountcontainer, null, false);
            clusterIconGenerator.setContentView(layout);
            clusterIconGenerator.makeIcon(String.valueOf(cluster.getSize()));
            BitmapDescriptor icon = BitmapDescriptorFactory.fromBitmap(clusterIconGenerator.makeIcon());
            markerOptions.icon(icon);
            return;
        }

        int clusterColor = ctx.getColor(normalColor);

        // Clusters whose sizes fall into the same bucket share one descriptor, so the label shows
        // the bucket text from getClusterText rather than the exact count.
        int bucket = getBucket(cluster);
        BitmapDescriptor descriptor = (BitmapDescriptor) iconCache.get(bucket);
        if (descriptor == null) {
            // The fill colour must be set before makeIcon, because the background is drawn into
            // the bitmap at that call.
            fillDrawable.getPaint().setColor(clusterColor);
            Bitmap icon = iconGenerator.makeIcon(getClusterText(bucket));
            descriptor = BitmapDescriptorFactory.fromBitmap(icon);
            iconCache.put(bucket, descriptor);
        }
        markerOptions.icon(descriptor);
    }

    @Override
    protected boolean shouldRenderAsCluster(Cluster cluster) {
        // The threshold is strict: 21 items render as separate pins and 22 as one cluster.
        return cluster.getSize() > 21;
    }

    /**
     * Three flags pick one of eight drawables. Selected pins are scaled to 35% and others to 30%;
     * for example, a selected, listed pin without chargers uses mappinmarkerselectedlist at 35%.
     */
    private BitmapDescriptor getItemIcon(ObraTraClusterItem item) {
        boolean listed = isLocationListed(item.location);
        boolean ev = item.location.hasEVChargers;
        boolean selected = item.selected;

        int resourceId;

        if (selected) {
            if (listed) {
                resourceId = ev ? R.drawable.mappinmarkerselectedlist_ev : R.drawable.mappinmarkerselectedlist;
            } else {
                resourceId = ev ? R.drawable.mappinmarkerselected_ev : R.drawable.mappinmarkerselected;
            }
        } else {
            if (listed) {
                resourceId = ev ? R.drawable.mappinmarkerlist_ev : R.drawable.mappinmarkerlist;
            } else {
                resourceId = ev ? R.drawable.mappinmarker_ev : R.drawable.mappinmarker;
            }
        }

        Bitmap icon = BitmapFactory.decodeResource(ctx.getResources(), resourceId);
        return BitmapDescriptorFactory.fromBitmap(selected ? ImageUtils.scaleBitmap(icon, (float) 0.35) : ImageUtils.scaleBitmap(icon, (float) 0.3));
    }

    /**
     * Does a linear scan of locationIds. A null location or a null array counts as not listed.
     */
    private boolean isLocationListed(Location location) {
        if (location == null) {
            return false;
        }

        if (locationIds == null) {
            return false;
        }

        for (int locationId : locationIds) {
            if (locationId == location.locationID) {
                return true;
            }
        }

        return false;
    }
}
