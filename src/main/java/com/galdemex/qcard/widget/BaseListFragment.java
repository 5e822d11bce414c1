/*
 * Base list fragment that manages a loading overlay and an error view, with empty list, item-click
 * and refresh callbacks for subclasses to override. startLoad shows the container and starts a
 * chain of quarter-turn rotations on qImage: each animation's DisplayView listener posts a
 * SwapViews runnable, which starts the next turn, and step 4 leads back to step 1. The last*
 * fields record whether the overlay and error view are showing and which error was shown last.
 * Subclasses set container, qImage and errorView; the show and hide methods do nothing while their
 * view is null.
 */
package com.galdemex.qcard.widget;

import android.support.v4.app.ListFragment;
import android.view.View;
import android.view.animation.Animation;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.galdemex.qcard.R;

import java.io.IOException;
import java.net.SocketException;
import java.net.SocketTimeoutException;

public class BaseListFragment extends ListFragment implements View.OnClickListener,QCardListView.OnQCardListViewListener,AdapterView.OnItemClickListener {
	protected long lastUpdateTime = 0;
	protected boolean lastShowLoad = false;
	protected boolean lastShowError = false;
	protected Exception lastError = null;
	/**
	 * Image turned by the loading animation; startLoad and SwapViews use it without a null check,
	 * so it must be set whenever container is.
	 */
	protected ImageView qImage;
	protected View container;
	protected View errorView;
	
	@Override
	public void onRefresh() {
	}
	
	@Override
	public void onLoadMore() {
	}
	
	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position,
			long id) {
	}
	
	@Override
	public void onClick(View v) {
	}
	
	public void startLoad() {
		if (container != null) {
			container.setVisibility(View.VISIBLE);
			// The first turn goes from 0 to 90 degrees around the fixed point 25, 28, whereas
			// later turns use the measured centre of qImage.
			Animation rotation = new Rotate3dAnimation(0, 90,25,28,0, true);
	        rotation.setDuration(400);
	        rotation.setFillAfter(true);
	        // Step 1 means that when this turn ends, SwapViews(1) starts the 90 to 180 turn.
	        rotation.setAnimationListener(new DisplayView(1));
	        qImage.setAnimation(rotation);
	        rotation.start();
			lastShowLoad = true;
		}
	}
	
	public void hiddenError() {
		if (errorView != null) {
			errorView.setVisibility(View.GONE);
			lastShowError = false;
		}
	}
	
	public void stopLoad() {
		if (container != null) {
			container.setVisibility(View.GONE);
			lastShowLoad = false;
		}
	}
	
	/**
	 * A null exception shows the no-data text and hides the retry button; socket, timeout and
	 * other IO errors show a warning image with retry. Any other exception type leaves the text,
	 * image and button as they were last set.
	 */
	public void showError(Exception e) {
		if (errorView != null) {
			TextView error = (TextView) errorView.findViewById(R.id.errorText);
			Button tryBtn = (Button) errorView.findViewById(R.id.try_again);
			ImageView imgHint = (ImageView) errorView.findViewById(R.id.img_hint);
			lastShowError = true;
			lastError = e;
			if (e == null) {
				error.setText(R.string.no_data);
				tryBtn.setVisibility(View.GONE);
				imgHint.setImageResource(R.drawable.q_card);
			}
			// SocketException is a subclass of IOException, so it is tested first;
			// SocketTimeoutException does not extend SocketException, so it reaches its own
			// branch.
			if (e instanceof SocketException) {
				error.setText(R.string.server_no_response);
				imgHint.setImageResource(R.drawable.warning);
				tryBtn.setVisibility(View.VISIBLE);
			} else if (e instanceof SocketTimeoutException) {
				error.setText(R.string.request_time_out);
				imgHint.setImageResource(R.drawable.warning);
				tryBtn.setVisibility(View.VISIBLE);
			} else if (e instanceof IOException) {
				error.setText(R.string.no_avisible_network);
				imgHint.setImageResource(R.drawable.warning);
				tryBtn.setVisibility(View.VISIBLE);
			}
			// A retry click goes to this fragment's onClick, which is empty here and meant to be
			// overridden.
			tryBtn.setOnClickListener(this);
			errorView.setVisibility(View.VISIBLE);
		}
	}
	
	/**
     * Listens for the end of one quarter turn of the loading image and
     * posts the next quarter turn.
     */
    private final class DisplayView implements Animation.AnimationListener {
      /**
       * The step whose SwapViews runs when this listener's animation ends.
       */
      private int mStep;

      public DisplayView(int step){
    	  	mStep = step;
      }
    	
      public void onAnimationStart(Animation animation) {
      }

      public void onAnimationEnd(Animation animation) {
    	  // Posting to the container's queue runs the next turn after the current animation
    	  // callback has returned.
    	  container.post(new SwapViews(mStep));
      }

      public void onAnimationRepeat(Animation animation) {
      }
    }
    
    /**
     * Starts the quarter turn of the loading image that follows the given step,
     * cycling through steps 1 to 4.
     */
    private final class SwapViews implements Runnable {
        private int mStep;
        
        public SwapViews(int step) {
        	mStep = step;
        }

        /**
         * Steps turn 90 to 180, 180 to 90, 90 to 0 and 0 to 90 degrees, then return to step 1. The
         * centre is the middle of qImage; for example, a 50 by 56 image gives 25, 28, the same
         * point startLoad uses.
         */
        public void run() {
            final float centerX = qImage.getWidth() / 2.0f;
            final float centerY = qImage.getHeight() / 2.0f;
            Rotate3dAnimation rotation = null;
            if (mStep == 1) {
                rotation = new Rotate3dAnimation(90, 180, centerX, centerY, 10.0f, false);
                rotation.setAnimationListener(new DisplayView(2));
            } else if (mStep == 2) {
                rotation = new Rotate3dAnimation(180, 90, centerX, centerY, 0, true);
                rotation.setAnimationListener(new DisplayView(3));
            } else if (mStep == 3) {
                rotation = new Rotate3dAnimation(90, 0, centerX, centerY, 0, false);
                rotation.setAnimationListener(new DisplayView(4));
            } else if (mStep == 4) {
                rotation = new Rotate3dAnimation(0, 90, centerX, centerY, 0, true);
                rotation.setAnimationListener(new DisplayView(1));
            }
            rotation.setDuration(400);
            rotation.setFillAfter(true);
            qImage.startAnimation(rotation);
        }
    }
}
