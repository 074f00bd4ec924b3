/*
 * Runnable that starts an animation on a view later while holding the view only weakly, so a
 * pending run does not keep it alive; run skips a collected view, a null animation or a GONE view.
 */
package com.mivorio.dev331365.app396518;

import android.view.View;
import android.view.animation.Animation;

import java.lang.ref.WeakReference;

final class DelayedAnimationStarter implements Runnable {

	private final WeakReference<View> viewRef;
	private final Animation animation;
	
	public DelayedAnimationStarter(View view, Animation animation){
		this.viewRef = new WeakReference<>(view);
		this.animation = animation;
	}
	
	@Override
	public final void run(){
		View v = this.viewRef.get();
		Animation animation = this.animation;
		if(v != null && animation != null){
			if(v.getVisibility() == View.GONE) return;
	        v.startAnimation(animation);
		}
	}
}
