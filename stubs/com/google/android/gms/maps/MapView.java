// Stand-in for com.google.android.gms.maps.MapView (Play services maps): a plain view in the map's
// place, a solid colour with a dot per marker. A tap calls the map's OnMapClickListener and a
// long press its OnMapLongClickListener, with the position under the touch point.
package com.google.android.gms.maps;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.widget.FrameLayout;

import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;

/**
 * Of the map options only the toolbar flag is applied, and layout attributes are not read as map
 * options the way the Maps API's MapView reads them.
 */
public class MapView extends FrameLayout {
    private final GoogleMap map;
    private final GestureDetector gestures;
    private final Paint markerPaint = new Paint(Paint.ANTI_ALIAS_FLAG);

    public MapView(Context context) {
        this(context, new GoogleMap());
    }

    public MapView(Context context, AttributeSet attrs) {
        super(context, attrs);
        this.map = new GoogleMap();
        this.gestures = init();
    }

    public MapView(Context context, GoogleMapOptions options) {
        this(context, new GoogleMap());
        map.getUiSettings().setMapToolbarEnabled(options.getMapToolbarEnabled());
    }

    MapView(Context context, GoogleMap map) {
        super(context);
        this.map = map;
        this.gestures = init();
    }

    private GestureDetector init() {
        map.view = this;
        setWillNotDraw(false);
        setBackgroundColor(Color.rgb(0xE5, 0xE3, 0xDF));
        markerPaint.setColor(Color.rgb(0xEA, 0x43, 0x35));
        return new GestureDetector(getContext(), new GestureDetector.SimpleOnGestureListener() {
            @Override
            public boolean onDown(MotionEvent e) {
                return true;
            }

            @Override
            public boolean onSingleTapUp(MotionEvent e) {
                map.click(positionAt(e));
                return true;
            }

            @Override
            public void onLongPress(MotionEvent e) {
                map.longClick(positionAt(e));
            }
        });
    }

    public void getMapAsync(OnMapReadyCallback callback) {
        // The callback runs at once on the calling thread, whereas the Maps API calls it on the
        // main thread once the map is ready.
        callback.onMapReady(map);
    }

    private float density() {
        return getResources().getDisplayMetrics().density;
    }

    private LatLng positionAt(MotionEvent e) {
        float density = density();
        return map.positionAt((e.getX() - getWidth() / 2f) / density, (e.getY() - getHeight() / 2f) / density);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        return gestures.onTouchEvent(event) || super.onTouchEvent(event);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        float density = density();
        for (Marker marker : map.markers()) {
            double[] offset = map.offsetOf(marker.getPosition());
            canvas.drawCircle(getWidth() / 2f + (float) offset[0] * density,
                    getHeight() / 2f + (float) offset[1] * density, 8 * density, markerPaint);
        }
    }
}
