package com.altero.pugpigbolt.ui.fragment;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.text.TextUtils;
import android.transition.AutoTransition;
import android.transition.TransitionManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.databinding.DataBindingUtil;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

import com.altero.pugpigbolt.App;
import com.altero.pugpigbolt.R;
import com.altero.pugpigbolt.databinding.FragmentGalleryImageBinding;
import com.altero.pugpigbolt.util.IRunnableWith2;

import okhttp3.Response;

public class GalleryImageFragment extends Fragment {

    public static final String URL = "URL";
    public static final String CAPTION = "CAPTION";
    public static final String COPYRIGHTMESSAGE = "COPYRIGHTMESSAGE";
    private FragmentGalleryImageBinding binding = null;

    /**
     * Read from the arguments in onCreateView before startFetchImage uses it.
     */
    private String url;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        binding = DataBindingUtil.inflate(inflater, R.layout.fragment_gallery_image, container, false);
        binding.setTheme(App.getTheme());

        Bundle args = getArguments();
        this.url = (args != null) ? args.getString(URL) : null;
        String captionText = (args != null) ? args.getString(CAPTION) : "";
        String copyrightText = (args != null) ? args.getString(COPYRIGHTMESSAGE) : "";

        // The caption starts collapsed at three lines; the click handler below toggles this limit.
        binding.galleryCaption.setMaxLines(3);
        binding.galleryCaption.setText(captionText);
        binding.galleryCopyright.setText(copyrightText);

        // Tapping the caption toggles between collapsed and expanded
        binding.galleryCaption.setOnClickListener(v -> {
            TransitionManager.beginDelayedTransition((ViewGroup)getView(), new AutoTransition());
            // Three lines expand to 100; any other limit collapses back to three, with the change
            // animated on the fragment's root view.
            binding.galleryCaption.setMaxLines(binding.galleryCaption.getMaxLines() == 3 ? 100 : 3);
        });

        startFetchImage();

        return binding.getRoot();
    }

    void startFetchImage() {

        // With no URL nothing is fetched, so the progress indicator stays and the image never
        // appears.
        if (TextUtils.isEmpty(url)) { return; }

        App.getDownloader().download(url, new IRunnableWith2<Response, Exception>() {
            @Override
            public void run(Response response, Exception e) {
                if (response != null) {

                    if (response.isSuccessful() && response.body() != null) {
                        // decodeStream returns null for bodies it cannot decode; the image is then
                        // never shown.
                        Bitmap bmp = BitmapFactory.decodeStream(response.body().byteStream());

                        if (bmp != null) {
                            // A null activity means the fragment is no longer attached, so the
                            // bitmap is dropped.
                            FragmentActivity activity = getActivity();
                            if (activity != null) {
                                // The download callback runs off the UI thread, so view updates
                                // are posted to it.
                                activity.runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        showImage(bmp);
                                    }
                                });
                            }
                        }
                    }

                    // The response is closed whether or not decoding succeeded; a null response
                    // (e.g. on an exception) needs no closing.
                    response.close();
                }
            }
        });
    }

    void showImage(Bitmap bitmap) {
        binding.galleryProgress.setVisibility(View.GONE);
        ((ViewGroup)binding.galleryProgress.getParent()).removeView(binding.galleryProgress);
        binding.galleryCaption.setVisibility(View.VISIBLE);
        binding.galleryCopyright.setVisibility(View.VISIBLE);
        binding.galleryCopyright.setPivotX(binding.galleryCopyright.getWidth());
        binding.galleryCopyright.setPivotY(binding.galleryCopyright.getHeight());
        binding.galleryImage.setVisibility(View.VISIBLE);
        binding.galleryImage.setImageBitmap(bitmap);
        // Dismissing the image closes the whole hosting activity.
        binding.galleryImage.setOnDismiss(new Runnable() {
            @Override
            public void run() {
                if (getActivity() != null){
                    getActivity().finish();
                }
            }
        });
    }
}
