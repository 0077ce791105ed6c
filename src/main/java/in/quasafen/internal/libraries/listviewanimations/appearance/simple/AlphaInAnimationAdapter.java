package in.quasafen.internal.libraries.listviewanimations.appearance.simple;

import android.support.annotation.NonNull;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import com.nineoldandroids.animation.Animator;

import com.nhaarman.listviewanimations.appearance.AnimationAdapter;

/**
 * An {@link AnimationAdapter} that supplies no appearance animators.
 */
public class AlphaInAnimationAdapter extends AnimationAdapter {

	/**
	 * Creates a new AlphaInAnimationAdapter wrapping the specified {@link BaseAdapter}.
	 *
	 * @param baseAdapter the {@link BaseAdapter} to wrap.
	 */
	public AlphaInAnimationAdapter(@NonNull final BaseAdapter baseAdapter) {
		super(baseAdapter);
	}

	@NonNull
	@Override
	public Animator[] getAnimators(@NonNull ViewGroup parent, @NonNull View view) {
		// An empty array means this adapter adds no animators of its own for any view.
		return new Animator[0];
	}

}
