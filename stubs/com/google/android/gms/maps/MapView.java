// Stand-in for Google Maps' MapView (com.google.android.gms.maps is not served for the support
// library era): no map is rendered; a plain placeholder that keeps the map with its marker and
// camera (ready on the main looper, as the real map is), shows them as text, and reports a
// click on it as a click on the map at the camera.
package com.google.android.gms.maps;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.AttributeSet;
import android.view.View;

public class MapView extends View {

    private final GoogleMap mMap = new GoogleMap(this);
    private final Paint mPaint = new Paint(Paint.ANTI_ALIAS_FLAG);

    public MapView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setBackgroundColor(Color.rgb(0xCF, 0xE3, 0xC8));
        mPaint.setColor(Color.rgb(0x20, 0x40, 0x20));
        mPaint.setTextSize(16);
        setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                mMap.click();
            }
        });
    }

    /**
     * Does nothing here; the real MapView needs this call before its map can show.
     */
    public void onCreate(Bundle savedInstanceState) {
    }

    public void getMapAsync(final OnMapReadyCallback callback) {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                callback.onMapReady(mMap);
            }
        });
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        canvas.drawText(mMap.toString(), 12, getHeight() / 2f, mPaint);
    }

    @Override
    public String toString() {
        return mMap.toString();
    }
}
