/*
 * Plays every image in the assets folder "splash_images" in name order, each with a 2.5-second
 * decelerating fade from 51% to full opacity, then opens WebActivity and closes itself. Images are
 * decoded on a pooled thread and shown through runOnUiThread. The currentSplashNum index is shared
 * by the loader and the animation listener, which chooses between loading the next image and
 * finishing. An empty or unreadable folder leads straight to WebActivity.
 */
package com.dramerix.sdk.ui;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.os.Bundle;
import android.view.View;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.AnimationSet;
import android.view.animation.DecelerateInterpolator;
import android.widget.ImageView;
import android.widget.ImageView.ScaleType;
import android.widget.RelativeLayout;

import com.dramerix.sdk.thread.ThreadPoolProxyFactory;
import com.dramerix.sdk.utils.LogUtil;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class SplashActivity extends Activity {

	private Activity context;
	private ImageView imgSplash;
	/**
	 * Paths relative to the assets root, such as "splash_images/a.png".
	 */
	private List<String> imgPaths = new ArrayList<String>();
	/**
	 * Index of the next image to load; advanced on the UI thread after each decode attempt.
	 */
	private int currentSplashNum = 0;
    private AnimationSet contentAnimation;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		this.context = this;
		setImgSplash();
		if(imgPaths.size()==0){
			LogUtil.i("no splash files...");
			loadSplashFinish();
		}else{
			currentSplashNum = 0;
			startLoad();
		}
	}
	private void setImgSplash(){
		RelativeLayout layoutContent = new RelativeLayout(this.context);
		layoutContent.setBackgroundColor(Color.BLACK);
		imgSplash = new ImageView(this.context);
		// FIT_XY stretches the image to fill the screen, ignoring its aspect ratio.
		imgSplash.setScaleType(ScaleType.FIT_XY);
		RelativeLayout.LayoutParams imgParams = new RelativeLayout.LayoutParams(
				RelativeLayout.LayoutParams.MATCH_PARENT,
				RelativeLayout.LayoutParams.MATCH_PARENT);
		layoutContent.addView(imgSplash, imgParams);

		getSplashFiles();

		RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(
				RelativeLayout.LayoutParams.MATCH_PARENT,
				RelativeLayout.LayoutParams.MATCH_PARENT);
		setContentView(layoutContent, layoutParams);
	}


	private void getSplashFiles() {
		LogUtil.i("get splash files...");
		String assetPath = "splash_images";
		// Stays an empty array if listing throws, so the sort and the loop then do nothing.
		String[] assetNames = new String[0];
		try {
			assetNames = getAssets().list(assetPath);
		} catch (IOException e) {
			e.getMessage();
		}
		// Sorting sets the display order as a plain string comparison, for example "10.png" sorts
		// before "2.png".
		Arrays.sort(assetNames);
		String imgPath;
		for(String s:assetNames){
			imgPath = assetPath +"/"+s;
			imgPaths.add(imgPath);
		}
	}
	
	private void startLoad() {
		LogUtil.i("loading ："+currentSplashNum);
		// Decoding runs off the main thread; only the view update is posted back.
		ThreadPoolProxyFactory.getNormalThreadPoolProxy().execute(new Runnable() {
			@Override
			public void run() {
				Bitmap decoded = null;
				try {
					InputStream inputStream = context.getAssets().open(imgPaths.get(currentSplashNum));
					decoded = BitmapFactory.decodeStream(inputStream);
					inputStream.close();
				} catch (IOException e) {
					// An entry that cannot be opened, such as a subfolder, is shown as one that
					// does not decode, so the splash still reaches WebActivity.
					e.getMessage();
				}
				final Bitmap bitmap = decoded;
				context.runOnUiThread(new Runnable() {
					
					@Override
					public void run() {
						// A failed decode keeps the previous image but still advances and
						// animates, so the sequence always reaches its end.
						if(bitmap != null){
							imgSplash.setImageBitmap(bitmap);
						}
						// The increment comes before the animation, so the end check compares
						// against the size: with 3 images, index 3 equals 3 after the third and
						// the splash finishes.
						currentSplashNum++;
						showContentViewAnim();
					}
				});
           }
		});
	}

	private void showContentViewAnim(){
        // Built once and reused; its listener reads currentSplashNum when each fade ends.
        if(contentAnimation == null){
            Animation alphaAnimationShow = new AlphaAnimation(0.51F, 1.0F);
            alphaAnimationShow.setInterpolator(new DecelerateInterpolator());
            alphaAnimationShow.setDuration(2500);
            contentAnimation = new AnimationSet(false);
            contentAnimation.addAnimation(alphaAnimationShow);
            contentAnimation.setAnimationListener(new Animation.AnimationListener() {
                public void onAnimationStart(Animation paramAnimation) {

                }

                @Override
                public void onAnimationRepeat(Animation paramAnimation) {

                }

                public void onAnimationEnd(Animation paramAnimation) {
                    if(currentSplashNum == imgPaths.size()){
                    	loadSplashFinish();
                    }else{
                        startLoad();
                    }
                }
            });
        }
        imgSplash.setVisibility(View.VISIBLE);
       imgSplash.startAnimation(contentAnimation);
	}

	private void loadSplashFinish(){
		LogUtil.i("enter game...");
		Intent intent = new Intent();
		intent.setClass(this,WebActivity.class);
        startActivity(intent);
        // Finishing removes the splash so Back from WebActivity does not return to it.
        finish();
	}

}
