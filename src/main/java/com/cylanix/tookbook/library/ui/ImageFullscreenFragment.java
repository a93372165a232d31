package com.cylanix.tookbook.library.ui;

import android.app.Fragment;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.cylanix.tookbook.library.R;

/**
 * A picture of the book tapped in ReadBookActivity, over the whole screen. Argument "src": the
 * image's file:// URL. A tap closes it.
 */
public class ImageFullscreenFragment extends Fragment {

    public static final String ARG_SRC = "src";

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        ImageView image = (ImageView) inflater.inflate(R.layout.fragment_image_fullscreen, container, false);
        image.setImageBitmap(BitmapFactory.decodeFile(Uri.parse(getArguments().getString(ARG_SRC)).getPath()));
        image.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ((ReadBookActivity) getActivity()).removeImageFragment();
            }
        });
        return image;
    }
}
