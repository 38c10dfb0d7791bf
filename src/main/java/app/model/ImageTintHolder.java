package app.model;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Looper;
import android.util.AttributeSet;
import android.widget.ImageView;

import androidx.lifecycle.v0_2;
import app.billing.SongDownloadTask;
import collection.SimpleArrayMap;
import compat.ViewAttrs;
import app.compat2.ViewTagStore;
import focus.FocusState;
import func.Action;
import layout.Coordinates;
import notation.NotationUtils;
import pointer.Child;
import pointer.HitCallback;
import pointer.HitTester;
import pointer.MeasureResult;
import pointer.Snapshot;
import res.Styleables;
import util.ListUtils;
import widget.DrawableHelper;
import widget.TintApplier;
import widget.TintInfo;

import com.google.android.gms.common.api.internal.LifecycleCallback;
import com.google.android.gms.internal.common.zzg;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.WeakHashMap;

public final class ImageTintHolder
{
	public Object owner;

	public int mode;

	public Object extra;

	// What owner and extra hold depends on the constructor that was used.
	public ImageTintHolder(final int mode)
	{
		// Mode 5 creates two empty lists with mode -1. Mode 9 leaves owner and extra null with
		// mode -1. Any other value stores a synchronized map of tagged callbacks in owner, with
		// mode 0 meaning not yet created.
		switch (mode)
		{
			case 5:
				this.mode = -1;
				owner = new ArrayList<>();
				extra = new ArrayList<>();
				break;
			case 9:
				this.mode = -1;
				break;
			default:
				owner = Collections.synchronizedMap(new SimpleArrayMap(0));
				this.mode = 0;
				break;
		}
	}

	public ImageTintHolder(final ImageView owner)
	{
		mode = 0;
		this.owner = owner;
	}

	public ImageTintHolder(final String owner, final int mode, final int[] extra)
	{
		this.owner = owner;
		this.mode = mode;
		this.extra = extra;
	}

	/**
	 * Owner must be an ImageView. The tint from extra is applied only when both a drawable and a
	 * TintInfo exist.
	 */
	public void applyTint()
	{
		final ImageView v = (ImageView) owner;
		final Drawable mutate;
		if ((mutate = v.getDrawable()) != null)
		{
			DrawableHelper.mutate(mutate);
		}
		if (mutate != null && (TintInfo) extra != null)
		{
			TintApplier.applyTint(mutate, (TintInfo) extra, v.getDrawableState());
		}
	}

	/**
	 * Owner must hold the coordinates, or this throws. If any child is placed, a hit test runs
	 * only in mode 2 and the mode becomes 3. Otherwise the other hit test runs, and in mode 2 the
	 * children are reset.
	 */
	public void onPositionChanged(final MeasureResult measureResult)
	{
		final Snapshot snapshot = (Snapshot) extra;
		final List children = (List) measureResult.children;
		for (int size = children.size(), i = 0; i < size; ++i)
		{
			if (((Child) children.get(i)).isPlaced())
			{
				if (mode == 2)
				{
					final Coordinates coordinates = (Coordinates) owner;
					if (coordinates == null)
					{
						throw new IllegalStateException("layoutCoordinates not set");
					}
					HitTester.hitTest(measureResult, coordinates.localPosition(0L), new HitCallback(snapshot, 0), true);
				}
				mode = 3;
				return;
			}
		}
		final Coordinates coordinates = (Coordinates) owner;
		if (coordinates == null)
		{
			throw new IllegalStateException("layoutCoordinates not set");
		}
		HitTester.hitTest(measureResult, coordinates.localPosition(0L), new Action(15, this, snapshot), false);
		if (mode == 2)
		{
			int size2;
			int j;
			for (size2 = children.size(), j = 0; j < size2; ++j)
			{
				((Child) children.get(j)).reset();
			}
			final FocusState focus = measureResult.focus;
			if (focus != null)
			{
				// Focus stays enabled only when the snapshot reports no change.
				focus.enabled = !snapshot.changed;
			}
		}
	}

	/**
	 * Owner must be an ImageView. The drawable from attribute index 1 is used only when the view
	 * has none yet. The finally block runs obtain.B() even when a setter throws.
	 */
	public void loadAttributes(final AttributeSet set, final int n)
	{
		final ImageView imageView = (ImageView) this.owner;
		final Context context = imageView.getContext();
		final int[] image_VIEW_ATTRS = Styleables.IMAGE_VIEW_ATTRS;
		final v0_2 obtain = v0_2.y(context, set, image_VIEW_ATTRS, n);
		final TypedArray typedArray = (TypedArray) obtain.c;
		final Context context2 = imageView.getContext();
		final TypedArray typedArray2 = (TypedArray) obtain.c;
		final WeakHashMap tags = ViewTagStore.tags;
		ViewAttrs.saveAttributes(imageView, context2, image_VIEW_ATTRS, set, typedArray2, n, 0);
		try
		{
			Drawable drawable2;
			final Drawable drawable = drawable2 = imageView.getDrawable();
			if (drawable == null)
			{
				final int resourceId = typedArray.getResourceId(1, -1);
				drawable2 = drawable;
				if (resourceId != -1)
				{
					drawable2 = NotationUtils.getDrawable(imageView.getContext(), resourceId);
					if (drawable2 != null)
					{
						imageView.setImageDrawable(drawable2);
					}
				}
			}
			if (drawable2 != null)
			{
				DrawableHelper.mutate(drawable2);
			}
			if (typedArray.hasValue(2))
			{
				imageView.setImageTintList(obtain.k(2));
			}
			if (typedArray.hasValue(3))
			{
				imageView.setImageTintMode(DrawableHelper.parseTintMode(typedArray.getInt(3, -1), null));
			}
		}
		finally
		{
			obtain.B();
		}
	}

	/**
	 * Tags must be unique: a repeated tag throws and leaves the map unchanged. The capacity of 59
	 * is the fixed text, 27 plus 32 characters, around the tag.
	 */
	public void addCallback(final String s, final LifecycleCallback callback)
	{
		final Map map = (Map) owner;
		if (map.containsKey(s))
		{
			final int capacity = s.length() + 59;
			final StringBuilder sb = new StringBuilder(capacity);
			final String append = ListUtils.append("LifecycleCallback with tag ", s, " already added to this fragment.", sb);
			throw new IllegalArgumentException(append);
		}
		map.put(s, callback);
		if (mode > 0)
		{
			// Callbacks added after creation are brought up to the current state on the main thread.
			new zzg(Looper.getMainLooper()).post(new SongDownloadTask(this, callback, s, 3));
		}
	}

	/**
	 * Setting mode to 1 makes later addCallback calls post a catch-up. Each callback gets the
	 * sub-bundle saved under its tag, or null when there is no saved state.
	 */
	public void dispatchCreate(final Bundle extra)
	{
		this.mode = 1;
		this.extra = extra;
		final Map map = (Map) owner;
		for (final Map.Entry entry : (Set<Map.Entry>) map.entrySet())
		{
			Bundle bundle;
			if (extra != null)
			{
				bundle = extra.getBundle((String) entry.getKey());
			}
			else
			{
				bundle = null;
			}
			((LifecycleCallback) entry.getValue()).onCreate(bundle);
		}
	}

	/**
	 * A null bundle saves nothing. Each callback writes into a fresh bundle stored under its own
	 * tag, which is the key dispatchCreate reads back.
	 */
	public void dispatchSaveInstanceState(final Bundle bundle)
	{
		if (bundle != null)
		{
			final Map map = (Map) owner;
			for (final Map.Entry entry : (Set<Map.Entry>) map.entrySet())
			{
				final Bundle bundle2 = new Bundle();
				((LifecycleCallback) entry.getValue()).onSaveInstanceState(bundle2);
				bundle.putBundle((String) entry.getKey(), bundle2);
			}
		}
	}

	public ImageTintHolder()
	{
	}
}
