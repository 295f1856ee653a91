/*
 * Shows a modal loading dialog that cannot be cancelled by the back key or outside taps. It has no
 * title or window background and lightly dims what is behind it. The brand color saved in
 * ClsSetting tints the progress bar and two loading images, and their animations start when the
 * dialog is shown. Loding_End plays a closing animation and dismisses the dialog when that
 * animation finishes. The progress bar is held in a static field, so it refers to the most
 * recently constructed dialog.
 */
package com.galritro.doznut;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.drawable.ClipDrawable;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.LayerDrawable;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.Animation.AnimationListener;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.ProgressBar;

import com.belvatix.doznut.R;

public class CustomProgressDialog extends Dialog {

	public static ProgressBar progressBar;
	Context con;
	ImageView img_loding_in, img_loding_out;
	ClsDn dn;
	ClsSetting setting;

	public CustomProgressDialog(Context con) {
		super(con);

		this.con = con;

		this.requestWindowFeature(Window.FEATURE_NO_TITLE);
		this.setCancelable(false);
		this.setCanceledOnTouchOutside(false);
		// A transparent window, so only the layout's own content is visible.
		this.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
		this.setDimBehindAlpha();

		this.setContentView(R.layout.custom_progress);

		dn = new ClsDn(con);
		setting = new ClsSetting(con);

		String colorCode = setting.getBrandColor();
		int myColor;
		if(colorCode.contains("rgba")){
			// An rgba string is split on commas and only red, green and blue are used:
			// "rgba(10,20,30,0.5)" gives "rgba(10", which becomes 10, then 20 and 30; the alpha
			// part is dropped.
			myColor = Color.rgb(Integer.parseInt(colorCode.split(",")[0].replace("rgba(","")),	Integer.parseInt(colorCode.split(",")[1]),Integer.parseInt(colorCode.split(",")[2]));
		}else{
			// expand short form "#rgb" to "#rrggbb"
			if(colorCode.length() == 4){
				// For example, "#f0a" becomes "#ff00aa".
				colorCode = String.format("#%s%s%s%s%s%s",colorCode.charAt(1),colorCode.charAt(1),colorCode.charAt(2),colorCode.charAt(2),colorCode.charAt(3),colorCode.charAt(3));
			}
			myColor = Color.parseColor(colorCode);
		}

		progressBar = (ProgressBar) findViewById(R.id.progressBar);
		LayerDrawable layers = (LayerDrawable) progressBar.getProgressDrawable();
		// Only the clip layer of the progress drawable is tinted; SRC_IN keeps its shape and
		// replaces its color.
		ClipDrawable d = (ClipDrawable) layers.findDrawableByLayerId(R.id.progress_bar);
		d.setColorFilter(myColor, PorterDuff.Mode.SRC_IN);

		img_loding_in = (ImageView) findViewById(R.id.loding_in);
		img_loding_out = (ImageView) findViewById(R.id.loding_out);
		img_loding_in.setColorFilter(myColor);
		img_loding_out.setColorFilter(myColor);

		final Animation ani_loding_in = AnimationUtils.loadAnimation(con, R.anim.loding_in);
		final Animation ani_loding_out = AnimationUtils.loadAnimation(con, R.anim.loding_out);


		this.setOnShowListener(new DialogInterface.OnShowListener() {
			@Override
			public void onShow(DialogInterface dialogInterface) {
				img_loding_in.startAnimation(ani_loding_in);
				img_loding_out.startAnimation(ani_loding_out);
			}
		});
	}

	private void setDimBehindAlpha() {

		// Turns on a 20% dim behind the dialog, set both in the window attributes and through
		// setDimAmount.
		getWindow().clearFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND);
		getWindow().getAttributes().dimAmount = 0.2f;
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND);
		getWindow().setDimAmount(0.2f);
	}

	public void Loding_End() {
		final Animation ani_loding_end = AnimationUtils.loadAnimation(con, R.anim.loding_end);
		img_loding_in.startAnimation(ani_loding_end);
		img_loding_out.startAnimation(ani_loding_end);

		// One Animation instance drives both images. dismiss() runs from its end callback, so the
		// dialog stays up until the closing animation has played.
		ani_loding_end.setAnimationListener(new AnimationListener(){

			@Override
			public void onAnimationEnd(Animation animation) {
				dismiss();
			}

			public void onAnimationRepeat(Animation animation) {}
			public void onAnimationStart(Animation animation) {}
		});
	}
}
