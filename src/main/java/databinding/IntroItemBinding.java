/*
 * Inflates intro_item and keeps its root together with the title, description and image views
 * found under it, for use as a ViewBinding.
 */
package databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.viewbinding.ViewBinding;

import cutewallpapersstudio.auto.background.eraser.R;

/** View binding of layout/intro_item. */
public final class IntroItemBinding implements ViewBinding {
    private final View root;
    public final TextView introTitle;
    public final TextView introDescription;
    public final ImageView introImg;

    private IntroItemBinding(View root) {
        this.root = root;
        // findViewById gives null for an absent id, and unlike the Kotlin bind helper nothing here
        // checks it.
        introTitle = root.findViewById(R.id.intro_title);
        introDescription = root.findViewById(R.id.intro_description);
        introImg = root.findViewById(R.id.intro_img);
    }

    /**
     * With attachToParent true, LayoutInflater returns parent rather than the item, so root and
     * the three lookups then start from parent.
     */
    public static IntroItemBinding inflate(LayoutInflater inflater, ViewGroup parent, boolean attachToParent) {
        return new IntroItemBinding(inflater.inflate(R.layout.intro_item, parent, attachToParent));
    }

    @Override
    public View getRoot() {
        return root;
    }
}
