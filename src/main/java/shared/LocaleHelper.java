package shared;

import android.content.Context;
import android.content.res.Configuration;

import java.util.Locale;

/**
 * Gives screens a context in the display language the user picked (stored as
 * appDisplayLanguageCode in the "scorecreator" preferences); an empty code keeps the device
 * language.
 */
public final class LocaleHelper {

    public static Context wrap(Context context) {
        String code = context.getSharedPreferences("scorecreator", 0).getString("appDisplayLanguageCode", "");
        return applyLanguage(context, code);
    }

    public static Context applyLanguage(Context context, String code) {
        if (code == null || code.isEmpty()) {
            return context;
        }
        Configuration config = new Configuration(context.getResources().getConfiguration());
        config.setLocale(new Locale(code));
        return context.createConfigurationContext(config);
    }
}
