/*
 * Runs a three-reel slot animation with sound. The constructor inflates three MxScrollLayout reels
 * side by side and loads four clips into a SoundPool. startGame sets every reel moving a long
 * distance and starts the pull clip, then the looping roll clip. stop later cuts each reel short,
 * giving it a random extra time and a target position chosen from the win flag. Sound timing runs
 * through delayed messages on soundHandler, and the shared start flag and rollId field tie
 * startGame, stop, destory and setSound together.
 */
package com.galdemex.qcard.widget;

import android.content.Context;
import android.media.AudioManager;
import android.media.SoundPool;
import android.os.Handler;
import android.os.Message;
import android.util.AttributeSet;
import android.view.Display;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.WindowManager;
import android.widget.LinearLayout;

import com.galdemex.qcard.R;
import com.galdemex.qcard.async.Callback;
import com.galdemex.qcard.util.CommUtil;

import java.util.HashMap;
import java.util.Map;
import java.util.Random;

public class ShotLayout extends LinearLayout {
	private Random random;
	private MxScrollLayout mx1,mx2,mx3;
	private Context context;
	/**
	 * Keys 1 to 4 are the pull, roll, slow-roll and end clips; the values are the ids returned by
	 * SoundPool.load.
	 */
	Map<Integer, Integer> soundMap = new HashMap<Integer, Integer>();
	private int width;
	private SoundPool soundPool;
	/**
	 * Stream id of the looping roll clip, set by message 2 of soundHandler and used by stop,
	 * destory and setSound.
	 */
	private int rollId;
	/**
	 * While true, message 1 of soundHandler keeps replaying the slow-roll clip; it is cleared when
	 * the stop handler fires or in destory.
	 */
	private boolean start = true;
	
	public ShotLayout(Context context, AttributeSet attrs) {
		super(context, attrs);
		this.context=context;
		random = new Random();
		
		WindowManager wm = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
		Display display = wm.getDefaultDisplay();
		// Screen width in pixels chooses the scroll distance in startGame.
		width = display.getWidth();
		
		setGravity(Gravity.CENTER_VERTICAL);
		setOrientation(HORIZONTAL);
		LayoutParams lp = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
		LayoutInflater inflater = LayoutInflater.from(context);
		mx1 = (MxScrollLayout) inflater.inflate(R.layout.slot_item, null);
		lp.setMargins(0, 0, CommUtil.dip2px(context, 2), 0);
		lp.weight = 1;
		this.addView(mx1, lp);
		
		mx2 = (MxScrollLayout) inflater.inflate(R.layout.slot_item, null);
		lp.setMargins(CommUtil.dip2px(context, 2), 0, CommUtil.dip2px(context, 2), 0);
		lp.weight = 1;
		this.addView(mx2, lp);
		
		mx3 = (MxScrollLayout) inflater.inflate(R.layout.slot_item, null);
		lp.setMargins(CommUtil.dip2px(context, 2), 0, 0, 0);
		lp.weight = 1;
		this.addView(mx3, lp);
		
		soundPool = new SoundPool(5, AudioManager.STREAM_SYSTEM, 5);
		soundMap.put(1, soundPool.load(context, R.raw.pull_start, 1));
		soundMap.put(2, soundPool.load(context, R.raw.roll, 1));//roll
		soundMap.put(3, soundPool.load(context, R.raw.roll_slow, 1));//roll_slow
		soundMap.put(4, soundPool.load(context, R.raw.roll_end, 1));//roll_end
	}

	public void startGame() {
		
		// Ring volume divided by 7, e.g. a ring volume of 3 gives about 0.43, and 0 when sound is
		// off.
		float volumeNum =  getVolume()/7f;
		int id= soundPool.play(soundMap.get(1), volumeNum, volumeNum, 0, 0, 1f);
		soundPool.setVolume(id, volumeNum, volumeNum);   
		// Message 2 starts the looping roll sound one second after the pull sound, unless stop() or
		// destory() comes first.
		soundHandler.sendEmptyMessageDelayed(2, 1000);
		
		int distanceFactor;
		
		// Narrower screens get a shorter distance: width 480 gives factor 20, so each reel travels
		// 7200 plus 0 to 999.
		if(width< 400){
			distanceFactor = 15;
		}else if(width< 500){
			distanceFactor=20;
		}else{
			distanceFactor=30;
		}
		start = true;
		int baseNum = distanceFactor * 360;
		int dy1 = baseNum + random.nextInt(1000);
		int dy2 = baseNum + random.nextInt(1000);
		int dy3 = baseNum + random.nextInt(1000);
		// Thirty seconds is far longer than a round lasts; stop cuts each reel short through
		// extendTime.
		int duration1 = 30000;
		int duration2 = 30000;
		int duration3 = 30000;
		
		mx1.startMove(dy1, duration1);
		mx2.startMove(dy2, duration2);
		mx3.startMove(dy3, duration3);
	}

	public void stop(final boolean win, final Callback<Object> callback) {
		// rollId is the looping roll stream started by message 2 of soundHandler; a message 2 still
		// queued would start it after the round has ended.
		soundHandler.removeMessages(2);
		soundPool.stop(rollId);
		//滚动结束
		float volumeNum =  getVolume()/7f;
		int id= soundPool.play(soundMap.get(3), volumeNum, volumeNum, 0, 0, 1f);
		soundPool.setVolume(id, volumeNum, volumeNum);    

		// Fires once, after the slowest reel has had time to stop. It clears start to end the
		// slow-roll repeats, then reports to the callback and plays the end clip only when a
		// callback is given.
		Handler handler = new Handler(){

			@Override
			public void handleMessage(Message msg) {
				start = false;
				if(callback!=null){
					callback.onCallback(null);
					float volumeNum =  getVolume()/7f;
					int id= soundPool.play(soundMap.get(4), volumeNum, volumeNum, 0, 0, 1f);
					soundPool.setVolume(id, volumeNum, volumeNum);    
					
				}
			}
			
		};
		
		// Starts the slow-roll clip, which repeats every 1.5 seconds until start is cleared.
		soundHandler.sendEmptyMessageDelayed(1, 1000);
		
		int rTime1 = random.nextInt(3000);
		int rTime2 = random.nextInt(3000);
		int rTime3= random.nextInt(3000);
		// Takes the longest extra time, so the end callback fires only after the last reel
		// stops.
		int longestExtraTime = Math.max(rTime1, rTime2);
		longestExtraTime = Math.max(longestExtraTime, rTime3);
		
		// Each r is a stop position from 0 to 2. A loss forces reel 2 or reel 3 to (r1+1)%3, which
		// always differs from r1 (r1=2 gives 0), so three equal values happen only on a win. A win
		// sets all three to r1.
		int r1 = random.nextInt(3);
		int r2 = random.nextInt(3);
		int r3 = random.nextInt(3);
		int whichItem  = random.nextInt(2);
		if(!win)
		if(whichItem==0)
			r2 = (r1 + 1)%3;
		else
			r3 = (r1 + 1)%3;
		else
			r2 = r3 = r1;
		// Each reel stops between 3 and just under 6 seconds after stop is called.
		int baseTime=3000;
		mx1.extendTime(baseTime+rTime1, r1);
		mx2.extendTime(baseTime+rTime2, r2);
		mx3.extendTime(baseTime+rTime3, r3);
		
		handler.sendEmptyMessageDelayed(1, baseTime+longestExtraTime);
	}
	
	public void reset() {
		mx1.reset();
		mx2.reset();
		mx3.reset();
	}
	
	public void stopMove(){
		mx1.stopMove();
		mx2.stopMove();
		mx3.stopMove();
	}
	
	public void destory(){
		// With start cleared, a pending message 1 returns without rescheduling itself; removing
		// message 2 keeps the roll loop from starting after the pool is released.
		start = false;
		soundHandler.removeMessages(2);
		try {
			stopMove();
			soundPool.stop(rollId);
			soundPool.release();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	Handler soundHandler = new Handler(){

		@Override
		public void handleMessage(Message msg) {
			switch(msg.what){
			case 1:
				if(start){
					float volumeNum =  getVolume()/7f;
					int id = soundPool.play(soundMap.get(3), volumeNum, volumeNum, 0, 0, 1f);
					soundPool.setVolume(id, volumeNum, volumeNum);   
					sendEmptyMessageDelayed(1, 1500);
				}
				break;
			case 2:
				float volumeNum =  getVolume()/7f;
				// Loop count -1 repeats the roll clip until soundPool.stop(rollId) is called.
				rollId= soundPool.play(soundMap.get(2), volumeNum, volumeNum, 0, -1, 1f);
				soundPool.setVolume(rollId, volumeNum, volumeNum);   
			break;
			}
			
		}
		
	};
	
	boolean mSound=true;
	
	/**
	 * Only the roll loop is adjusted here; the other clips are short and read getVolume when they
	 * are played.
	 */
	public void setSound(boolean _sound){
		mSound=_sound;
		if(mSound){
			float volumeNum = getVolume() /7f;
			soundPool.setVolume(rollId, volumeNum, volumeNum);
		}else{
			soundPool.setVolume(rollId, 0f, 0f);
		}
	}
	
	private  int getVolume(){
		
		AudioManager am = (AudioManager)context.getSystemService(Context.AUDIO_SERVICE);   
		// Volume follows the ring stream level; with mSound false it is forced to 0, so clips
		// played later are silent.
		float current = am.getStreamVolume(AudioManager.STREAM_RING);   
		if(!mSound)
			current = 0;
		
		return (int)current;
	}

}
