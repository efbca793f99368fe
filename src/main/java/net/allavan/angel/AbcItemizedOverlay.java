/*
 * Keeps a list of map markers with no two at the same GeoPoint and toasts a marker's title when it
 * is tapped. Each change to the list is followed by populate(), which makes the base overlay
 * re-read size() and createItem() so the markers drawn match the list.
 */
package net.allavan.angel;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.widget.Toast;

import com.google.android.maps.GeoPoint;
import com.google.android.maps.ItemizedOverlay;
import com.google.android.maps.OverlayItem;

import java.util.ArrayList;

public class AbcItemizedOverlay extends ItemizedOverlay<OverlayItem>
{

    /**
     * Backing list. Overlay index i is list index i.
     */
    private ArrayList<OverlayItem> items = new ArrayList<OverlayItem>();
    private Context context;
    private static final int NOT_GEOPOINT  = -1;


    public AbcItemizedOverlay(Drawable defaultMarker, Context context)
    {
        // boundCenterBottom anchors each marker's bottom centre on its point. populate runs on the
        // still empty list so the overlay is usable before any item is added.
        super(boundCenterBottom(defaultMarker));

        this.context = context;

        populate();
    }

    @Override
    protected OverlayItem createItem(int i)
    {
        return(this.items.get(i));
    }

    @Override
    public int size()
    {
        return(this.items.size());
    }

    /**
     * 重複登録を避けるように改良。
     * @param point
     * @param markerText
     * @param snippet
     */
    public void addNewItem(GeoPoint point , String markerText, String snippet)
    {
        // A point already in the list is ignored, so the first item's title and snippet stay.
        if( getIndexGeoPoint(point) == NOT_GEOPOINT){
            this.items.add(
                new OverlayItem(point , markerText , snippet));
            populate();
        }
    }

    /**
     * 指定の位置のItemを削除する。
     * @param location
     */
    public void removeItem(int location) {
        // Indexes at or past size() are ignored.
        if(location < size()) {
            this.items.remove(location);
            populate();
        }
    }


    /**
     * GeoPointをキーにしてItemを削除する。
     * @param point
     */
    public void removeGeoPoint(GeoPoint point)
    {
        int ret = getIndexGeoPoint(point);
        if(ret != NOT_GEOPOINT) {
            removeItem(ret);
        }
    }

    /**
     * クリアする。
     */
    public void clear() {
        this.items.clear();
        populate();
    }

    @Override
    protected boolean onTap(int i)
    {
        String markerText=items.get(i).getTitle();
        // An empty title shows no toast, but the tap is still consumed.
        if(!markerText.equals("")){
	        Toast.makeText(context,markerText,Toast.LENGTH_SHORT).show();
        }
        return(true);
    }

    /**
     * 重複のチェック用関数。一致するIndex番号を返す。
     * 一致しない場合NOT_GEOPOINTを返す。
     * @param space
     */
    private int getIndexGeoPoint(GeoPoint space) {
        // Linear scan that returns the first index whose point equals the given one by
        // GeoPoint.equals, or NOT_GEOPOINT if none does.
        int ret = NOT_GEOPOINT;
        int size = items.size();
        for(int i = 0 ; i < size ; i++) {
            OverlayItem item = items.get(i);
            GeoPoint point = item.getPoint();
            if( point.equals(space)) {
                ret = i;
                break;
            }
        }
        return ret;
    }

}
