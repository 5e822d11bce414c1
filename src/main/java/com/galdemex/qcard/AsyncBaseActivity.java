/*
 * Runs background work through AsyncUtil and manages two panels in the layout while it runs: a
 * loading panel whose image keeps turning, and an error panel that explains a failure and can
 * offer a retry button. startLoad finds the q_loading container and the q_image view, then starts
 * a chain of 3D rotations in which each finished rotation posts the next one through container;
 * stopLoad hides the container. showError and hiddenError do nothing when the layout has no
 * q_error view.
 */
package com.galdemex.qcard;

import android.view.View;
import android.view.animation.Animation;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.galdemex.qcard.async.AsyncUtil;
import com.galdemex.qcard.async.Callable;
import com.galdemex.qcard.async.Callback;
import com.galdemex.qcard.domain.BasicType;
import com.galdemex.qcard.widget.Rotate3dAnimation;

import java.io.IOException;
import java.net.SocketException;
import java.net.SocketTimeoutException;

/**
 * 对请求处理的界面进行管理
 *
 * @param <T>
 */
public class AsyncBaseActivity<T extends BasicType> extends BaseActivity implements Callable<T>, Callback<T> {
	
	/**
	 * 图片延迟载入动画的错觉效果
	 * 
	 */
	private final class DisplayView implements Animation.AnimationListener {
		/**
		 * Which rotation step SwapViews starts next; this code only ever creates steps 1 to 4.
		 */
		private int mStep;

		public DisplayView(int step) {
			mStep = step;
		}

		@Override
		public void onAnimationStart(Animation animation) {
		}

		@Override
		public void onAnimationEnd(Animation animation) {
			// Posting to container's message queue starts the next rotation after this callback
			// has returned, not from inside the animation that just ended.
			container.post(new SwapViews(mStep));
		}

		@Override
		public void onAnimationRepeat(Animation animation) {
		}

	}
	
	/**
	 * Starts rotation step mStep, lasting 400 ms and pivoting on the image's measured centre, and
	 * attaches a listener for the following step. Steps run 1→2→3→4→1 with angles 90→180, 180→90,
	 * 90→0 and 0→90. After startLoad's first 0→90 turn, the image therefore keeps turning back and
	 * forth with no end step.
	 */
	private final class SwapViews implements Runnable {

		private int mStep;

		public SwapViews(int step) {
			mStep = step;
		}

		@Override
		public void run() {
			final float centerX = qImage.getWidth() / 2.0f;
			final float centerY = qImage.getHeight() / 2.0f;
			// Only steps 1 to 4 are ever created, so rotation is always assigned before it is used
			// below.
			Rotate3dAnimation rotation = null;
			if (mStep == 1) {
				rotation = new Rotate3dAnimation(90, 180, centerX, centerY, 10.0f, false);
				rotation.setAnimationListener(new DisplayView(2));
			} else if (mStep == 2) {
				rotation = new Rotate3dAnimation(180, 90, centerX, centerY, 0.0f, true);
				rotation.setAnimationListener(new DisplayView(3));
			} else if (mStep == 3) {
				rotation = new Rotate3dAnimation(90, 0, centerX, centerY, 0.0f, false);
				rotation.setAnimationListener(new DisplayView(4));
			} else if (mStep == 4) {
				rotation = new Rotate3dAnimation(0, 90, centerX, centerY, 0.0f, true);
				rotation.setAnimationListener(new DisplayView(1));
			}

			rotation.setDuration(400);
			// Keeping the end transform holds the image at its final angle between steps.
			rotation.setFillAfter(true);
			qImage.startAnimation(rotation);
		}

	}
	
	protected View container;
	protected ImageView qImage;
	
	/**
	 * Every overload passes this activity to AsyncUtil as the context; the variants differ only in
	 * the title and message arguments they forward.
	 */
	public void doAsync(Callable<T> pCallable, Callback<T> pCallback) {
		AsyncUtil.doAsync(this, pCallable, pCallback);
	}

	public void doAsync(int titleId, int messageId, Callable<T> pCallable, Callback<T> pCallback) {
		AsyncUtil.doAsync(this, titleId, messageId, pCallable, pCallback);
	}

	public void doAsync(int messageId, Callable<T> pCallable, Callback<T> pCallback) {
		AsyncUtil.doAsync(this, messageId, pCallable, pCallback);
	}

	public void doAsync(CharSequence pTitle, CharSequence pMessage, Callable<T> pCallable, Callback<T> pCallback) {
		AsyncUtil.doAsync(this, pTitle, pMessage, pCallable, pCallback);
	}

	/**
	 * The default task does no work and returns null. Because the class implements both Callable
	 * and Callback, a subclass can override these and pass itself as both arguments to doAsync.
	 */
	@Override
	public T call() throws Exception {
		return null;
	}

	@Override
	public void onCallback(T pCallbackValue) {
		// Do nothing.
	}

	public void startLoad() {
		container = findViewById(R.id.q_loading);
		container.setVisibility(View.VISIBLE);
		if (container != null) {
			qImage =(ImageView)findViewById(R.id.q_image);
			// The first turn pivots on the fixed point (25, 28); later steps in SwapViews pivot on
			// the image's measured centre.
			Rotate3dAnimation rotation = new Rotate3dAnimation(0, 90, 25f, 28f, 0.0f, true);
			rotation.setDuration(400);
			rotation.setFillAfter(true);
			rotation.setAnimationListener(new DisplayView(1));
			qImage.setAnimation(rotation);
			rotation.start();
		}
	}
	
	public void showError(final Exception ex){
		View error = findViewById(R.id.q_error);
		if(error !=null){
			TextView errorText = (TextView)error.findViewById(R.id.errorText);
			Button tryagain = (Button)error.findViewById(R.id.try_again);
			ImageView imgHint = (ImageView)error.findViewById(R.id.img_hint);
			// A null exception means no data, and the retry button is hidden. None of the
			// instanceof checks below match null, so this setting stays.
			if(ex == null){
				errorText.setText(R.string.no_data);
				tryagain.setVisibility(View.GONE);
				imgHint.setImageResource(R.drawable.q_card);
			}
			// 子类异常须先于IOException判断
			//连接超时
			if (ex instanceof SocketTimeoutException){
				errorText.setText(R.string.request_time_out);
				imgHint.setImageResource(R.drawable.warning);
				tryagain.setVisibility(View.VISIBLE);
			//服务器无响应	
			}else if(ex instanceof SocketException){
				errorText.setText(R.string.server_no_response);
				imgHint.setImageResource(R.drawable.warning);
				tryagain.setVisibility(View.VISIBLE);
			//网络不可用
			}else if(ex instanceof IOException){
				errorText.setText(R.string.no_avisible_network);
				imgHint.setImageResource(R.drawable.warning);
				tryagain.setVisibility(View.VISIBLE);
			}
			// The retry click goes to this activity's own click handler. Exceptions of any other
			// kind leave the text, image and button as the layout or an earlier call left them.
			tryagain.setOnClickListener(this);
			error.setVisibility(View.VISIBLE);
		}
	}

	public void hiddenError(){
		View error = findViewById(R.id.q_error);
		if(error != null){
			error.setVisibility(View.GONE);
		}
	}
	
	public void stopLoad() {
		// Looks both views up again, so hiding works even if startLoad never ran.
		container = findViewById(R.id.q_loading);
		qImage =(ImageView)findViewById(R.id.q_image);
		if (container != null) {
			container.setVisibility(View.GONE);
		}
	} 

}
