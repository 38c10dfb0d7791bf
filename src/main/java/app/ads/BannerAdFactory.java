/*
 * Implements the three Articulation hooks for banner ads over one set of context, config, ad unit
 * id and loader options. prepare checks the context under the "banner" tag, loadAd hands the
 * values to createBanner, and createAdLoader builds a loader through the holder's AdCreator.
 */
package app.ads;

import android.content.Context;

import app.wrapper.AdContextWrapper;

import com.google.android.gms.internal.ads.zzbom;

public final class BannerAdFactory extends Articulation {

    public final NoteEditorCallback adConfig;
    public final AdFactoryHolder factory;
    public final Context context;
    public final String adUnitId;
    public final zzbom adLoaderOptions;

    public BannerAdFactory(AdFactoryHolder factory, Context context, NoteEditorCallback adConfig, String adUnitId, zzbom adLoaderOptions) {
        this.context = context;
        this.adConfig = adConfig;
        this.adUnitId = adUnitId;
        this.adLoaderOptions = adLoaderOptions;
        this.factory = factory;
    }

    @Override
    public Object prepare() {
        AdFactoryHolder.checkContext(this.context, "banner");
        return new KeySignature();
    }

    @Override
    public Object loadAd(StyleClickListener adLookup2) {
        AdContextWrapper wrapper = new AdContextWrapper(this.context);
        // The constant 242402000 is passed through unchanged, as AppOpenAdFactory also does.
        return adLookup2.createBanner(wrapper, this.adConfig, this.adUnitId, this.adLoaderOptions, 242402000);
    }

    @Override
    public Object createAdLoader() {
        // adCreator is cast without a check, so a holder storing another type makes this throw
        // ClassCastException.
        AdCreator creator = (AdCreator) this.factory.adCreator;
        // The trailing 1 is where this call differs from AppOpenAdFactory's, which passes 4.
        return creator.createLoader(this.context, this.adConfig, this.adUnitId, this.adLoaderOptions, 1);
    }
}
