/*
 * Shows a full-screen picture gallery for one item. The JSON in the intent extra is parsed into an
 * ordered list of ItemPicture entries, and each entry gets a thumbnail row in a strip. The picture
 * named by ActPicID is then loaded into the large zoomable view. Tapping a thumbnail or swiping
 * the large image calls showPicture, which highlights the thumbnail, loads the full picture with
 * Picasso and records currentPictureId. Next and previous navigation walk the pictures list
 * relative to that id. A parse failure in onCreate or initImages closes the screen through
 * onBackPressed.
 */
package com.GARLENOR.BaltijosDidmena.MemberShop.Discounts;

import android.app.Activity;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.GARLENOR.BaltijosDidmena.MemberShop.R;
import com.GARLENOR.JSONUtils;
import com.GARLENOR.OnSwipeTouchListener;
import com.GARLENOR.TouchImageView;
import com.squareup.picasso.Picasso;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ItemPicturesActivity extends Activity {

    /**
     * Parsed intent extra; initImages reads its ZoomPics, Icons and ActPicID keys.
     */
    protected JSONObject itemImagesData;

    public static final String IMAGES_MESSAGE = "com.GARLENOR.BaltijosDidmena.MemberShop.ItemPicturesActivity.IMAGES_MESSAGE";
    /**
     * Id of the picture in the large view. It is 0 until showPicture first runs, so next/previous
     * only move once it matches an id in pictures.
     */
    protected int currentPictureId;
    protected ArrayList<ItemPicture> pictures;

    /**
     * Thumbnails are matched by reference to containerView. Every other row loses its highlight,
     * and the tapped row is highlighted and its full picture shown.
     */
    View.OnClickListener iconClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            for (ItemPicture picture : pictures) {
                if (picture.containerView != view) {
                    setViewSelected(picture.containerView, false);
                } else {
                    Log.v("PictureIcon", "Picture id: "+picture.id);
                    showPicture(picture);
                }
            }
        }
    };

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.item_pictures_activity);

        //parse messages in the intent
        try {
            Intent intent = getIntent();
            String imagesMessage = intent.getStringExtra(IMAGES_MESSAGE);
            itemImagesData = new JSONObject(imagesMessage);
            Log.v("ItemPictures data", itemImagesData.toString());
        } catch (JSONException | NullPointerException e) {
            // A missing or malformed extra leaves the gallery, as initImages does on bad data.
            e.printStackTrace();
            // The return matters because onBackPressed does not stop onCreate. Without it,
            // initImages would run with itemImagesData unset.
            onBackPressed();
            return;
        }

        initImages();
    }

    public void initImages()
    {
        int actPicId = 1;
        try {
            JSONObject zoomPics = itemImagesData.getJSONObject("ZoomPics");
            JSONObject icons = itemImagesData.getJSONObject("Icons");
            actPicId = itemImagesData.getInt("ActPicID");

            // re-order list
            JSONArray zoomPicsArray = JSONUtils.getOrderedArray(zoomPics, "id", "key");
            pictures = new ArrayList<ItemPicture>();
            int length = zoomPicsArray.length();
            for (int j=0; j < length; j++) {
                JSONObject zoomPic = zoomPicsArray.getJSONObject(j);
                if (zoomPic == null) {
                    continue;
                }
                ItemPicture picture = new ItemPicture();
                picture.id = zoomPic.getInt("id");
                picture.picture = zoomPic.getString("file");
                // The icon is looked up in Icons under the picture id as a string, so id 3 reads
                // key "3". A missing key throws and closes the gallery.
                picture.icon = icons.getString(String.valueOf(zoomPic.getInt("id")));
                pictures.add(picture);
            }
        } catch (JSONException e) {
            e.printStackTrace();
            onBackPressed();
            return;
        }

        LayoutInflater inflater = getLayoutInflater();

        LinearLayout iconsGridView = (LinearLayout) findViewById(R.id.gridView);

        for (ItemPicture picture : pictures) {
            // The row is inflated against the strip so it gets the strip's layout params, but it
            // is not attached until addView below.
            View rowView = inflater.inflate(R.layout.item_picture_icon, iconsGridView, false);
            ImageView imageView = (ImageView) rowView.findViewById(R.id.imageView);
            Picasso.with(this).load(picture.icon).into(imageView);
            picture.containerView = rowView;
            rowView.setOnClickListener(iconClickListener);
            iconsGridView.addView(rowView);
        }

        final Activity activity = this;
        // center the icons row when it is narrower than the screen
        iconsGridView.post(new Runnable() {
            @Override
            public void run() {
                // Posting defers this until after layout, so the measured width is real. For
                // example, a 1080 px screen and a 600 px strip give a left padding of (1080 - 600)
                // / 2 = 240, which centres the thumbnails.
                DisplayMetrics displayMetrics = activity.getResources().getDisplayMetrics();
                int iconsWidth = iconsGridView.getMeasuredWidth();
                if (iconsWidth < displayMetrics.widthPixels) {
                    int padding = (displayMetrics.widthPixels - iconsWidth) / 2;
                    iconsGridView.setPadding(padding, 0, 0, 0);
                }
            }
        });


        // display large picture
        showPictureWithId(actPicId);

        // allow swipes to go over pictures
        TouchImageView mImage = (TouchImageView) findViewById(R.id.imageView);
        mImage.setMaxZoom(4f);
        // A right swipe goes back and a left swipe goes forward. Top and bottom swipes are only
        // logged. onTouch hands every event to the listener's gestureDetector.
        mImage.swipeListener = new OnSwipeTouchListener(this) {
            @Override
            public void onSwipeTop() {
                Log.v("Swipe","top");
            }

            @Override
            public void onSwipeRight() {
                Log.v("Swipe","right");
                showPreviousPicture();
            }

            @Override
            public void onSwipeLeft() {
                Log.v("Swipe","left");
                showNextPicture();
            }

            @Override
            public void onSwipeBottom() {
                Log.v("Swipe","botton");
            }

            @Override
            public boolean onTouch(View v, MotionEvent event) {
                return gestureDetector.onTouchEvent(event);
            }
        };
    }

    /**
     * Other thumbnails are not cleared here; the click listener and the next/previous methods
     * clear them before calling.
     */
    public void showPicture(ItemPicture picture) {
        setViewSelected(picture.containerView, true);
        ImageView imageView = (ImageView) findViewById(R.id.imageView);
        Picasso.with(this).load(picture.picture).into(imageView);

        currentPictureId = picture.id;
    }

    /**
     * Linear search by id. If no picture matches, nothing is loaded and currentPictureId keeps its
     * old value.
     */
    public void showPictureWithId(int pictureId) {
        for (ItemPicture picture : pictures) {
            if (pictureId == picture.id) {
                this.showPicture(picture);
                break;
            }
        }
    }

    /**
     * The flag is set on the current picture, so the following loop pass shows the next one. On
     * the last picture the loop ends with no change, so there is no wrap-around.
     */
    public void showNextPicture() {
        boolean nextOne = false;
        for (ItemPicture picture : pictures) {
            if (nextOne) {
                setAllIconsSelected(false);

                showPicture(picture);
                break;
            }
            if (currentPictureId == picture.id) {
                nextOne = true;
            }
        }
    }

    /**
     * prevPicture trails one element behind the current picture. With ids [1,2,3] and current 2,
     * prevPicture is 1 when 2 matches, so 1 is shown. On the first picture prevPicture is still
     * null and nothing changes.
     */
    public void showPreviousPicture() {
        ItemPicture prevPicture = null;
        for (ItemPicture picture : pictures) {
            if (currentPictureId == picture.id) {
                if(prevPicture != null) {
                    setAllIconsSelected(false);

                    showPicture(prevPicture);
                    break;
                }
            }
            if (currentPictureId != picture.id) {
                prevPicture = picture;
            }
        }
    }

    /**
     * Swaps between the normal and selected thumbnail backgrounds, using setBackground from Jelly
     * Bean on and setBackgroundDrawable before that.
     */
    protected void setViewSelected(View view, boolean isSelected) {
        if (!isSelected) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
                view.setBackground(getResources().getDrawable(R.drawable.item_image_icon_background));
            } else {
                view.setBackgroundDrawable(getResources().getDrawable(R.drawable.item_image_icon_background));
            }
        } else {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
                view.setBackground(getResources().getDrawable(R.drawable.item_image_icon_background_selected));
            } else {
                view.setBackgroundDrawable(getResources().getDrawable(R.drawable.item_image_icon_background_selected));
            }
        }
    }

    protected void setAllIconsSelected(boolean isSelected) {
        for (ItemPicture picture : pictures) {
            setViewSelected(picture.containerView, isSelected);
        }
    }

    /**
     * One gallery entry: icon loads into the thumbnail, picture loads into the large view, and
     * containerView is the thumbnail row used both for highlighting and for identifying clicks.
     */
    public class ItemPicture {
        public int id;
        public String icon;
        public String picture;
        public View containerView;
    }

    /**
     * Closes the gallery the same way as the back key.
     */
    public void btnClosePressed(View view) {
        onBackPressed();
    }
}
