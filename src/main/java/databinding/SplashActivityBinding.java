/*
 * Inflates splash_activity unattached and holds its root with the logo, app name and progress bar
 * views found under it.
 */
package databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.viewbinding.ViewBinding;

import cutewallpapersstudio.auto.background.eraser.R;

/** View binding of layout/splash_activity. */
public final class SplashActivityBinding implements ViewBinding {
    private final View root;
    public final ImageView lpImgLogo;
    public final TextView lpTvAppName;
    public final ProgressBar lpProgressBar;

    private SplashActivityBinding(View root) {
        this.root = root;
        // These lookups are unchecked: an absent id leaves the field null instead of failing here.
        lpImgLogo = root.findViewById(R.id.lp_img_logo);
        lpTvAppName = root.findViewById(R.id.lp_tv_app_name);
        lpProgressBar = root.findViewById(R.id.lp_progress_bar);
    }

    public static SplashActivityBinding inflate(LayoutInflater inflater) {
        // A null parent means the root's layout_ attributes stay unapplied until it is attached.
        return new SplashActivityBinding(inflater.inflate(R.layout.splash_activity, null, false));
    }

    @Override
    public View getRoot() {
        return root;
    }
}
