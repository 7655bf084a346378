/*
 * Turns a list of picture-set JSON objects into list rows that show a title, a comment count, an
 * image count and a cover image loaded through the shared image cache. getView reuses a recycled
 * RelativeLayout when one is given and inflates photo_item otherwise, then fills the fields by
 * view id.
 */
package com.drarivel.picture;

import android.app.Activity;
import android.content.Context;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.drarivel.annex.DataApplication;
import com.drarivel.app.R;

import java.util.ArrayList;

import org.json.JSONException;
import org.json.JSONObject;

public class PictureArrayAdapter extends ArrayAdapter<JSONObject> {

    protected DataApplication dataApp;

    Context _context;

    public PictureArrayAdapter(Context context, int resourceId, ArrayList<JSONObject> objects) {
        super(context, resourceId, objects);

        this._context = context;

        // The context must be an Activity, since it is cast to reach the DataApplication.
        dataApp = (DataApplication) ((Activity) this._context).getApplication();
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        JSONObject news = getItem(position);
        RelativeLayout newsView;
        if (convertView == null) {
            newsView = new RelativeLayout(getContext());
            String inflater = Context.LAYOUT_INFLATER_SERVICE;
            LayoutInflater vi;
            vi = (LayoutInflater) getContext().getSystemService(inflater);
            // Inflating with attachToRoot true puts photo_item inside the new RelativeLayout,
            // which is the view that is returned and later recycled.
            vi.inflate(R.layout.photo_item, newsView, true);
        } else {
            newsView = (RelativeLayout) convertView;
        }

        try {
            final TextView news_title = (TextView) newsView.findViewById(R.id.news_title);
            news_title.setText(news.getString("news_title"));

            final TextView comment_count = (TextView) newsView.findViewById(R.id.comment_count);
            comment_count.setText(news.getString("news_comment") + "评");

            final TextView pictures_count = (TextView) newsView.findViewById(R.id.pictures_count);
            pictures_count.setText(news.getString("news_count") + "图");

            final ImageView news_face = (ImageView) newsView.findViewById(R.id.news_face);
            news_face.setTag(R.id.listimg, "listimg");

            final DisplayMetrics dm = _context.getResources().getDisplayMetrics();
            //调整大图片展示的宽高比为16:9
            final ViewGroup.LayoutParams vpparams = news_face.getLayoutParams();
            // Integer division runs first. For a 1080 px wide screen, 1080/16 = 67, and 67*9 =
            // 603, so the height is slightly below an exact 16:9.
            vpparams.height = dm.widthPixels / 16 * 9;
            news_face.setLayoutParams(vpparams);
            final String imageURL = news.getString("news_url");
            DataApplication.IMAGE_CACHE.get(imageURL, news_face);

        } catch (JSONException e) {
            // A missing key leaves the fields that were set before it and skips the rest, so a
            // recycled row can still show values from its previous item.
            e.printStackTrace();
        }

        return newsView;
    }

}
