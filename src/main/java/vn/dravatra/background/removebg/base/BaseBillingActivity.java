package vn.dravatra.background.removebg.base;

import android.view.View;
import android.widget.FrameLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.android.billingclient.api.ProductDetails;
import com.android.billingclient.api.Purchase;
import com.lanbenix.billing.BillingCache;
import com.lanbenix.billing.billing.BillingCallback;
import com.lanbenix.billing.billing.BillingManager;

import java.util.ArrayList;
import java.util.List;

import vn.dravatra.background.removebg.propurchase.ProPurchaseActivity;

/**
 * The main screen's billing base: connects billing for the paywall's products, keeps the
 * process-wide premium state and starts purchases. Subclasses set their own content view.
 */
public abstract class BaseBillingActivity extends com.lanbenix.billing.base.BaseBillingActivity {

    /** True while the store reports an owned product. */
    public static boolean hasPremium() {
        return !BillingCache.Companion.getInstance().purchases().isEmpty();
    }

    @Nullable
    public ProductDetails getProductDetails(String productId) {
        return BillingCache.Companion.getInstance().getProductDetail(productId);
    }

    public void purchase(ProductDetails productDetails, BillingManager.PurchaseListener listener) {
        launchBillingFlow(productDetails, listener);
    }

    /** Told whenever the premium state is known or changes. */
    public void setPremium(boolean isPremium) {
    }

    /** Told once billing is connected and the owned purchases are known. */
    public void onBillingReady() {
    }

    @NonNull
    @Override
    protected View createContentView() {
        return new FrameLayout(this);
    }

    @NonNull
    @Override
    protected BillingCallback createBillingConfig() {
        return new BillingCallback() {
            @NonNull
            @Override
            public List<String> getSubscriptionProductIds() {
                List<String> ids = new ArrayList<>(ProPurchaseActivity.Companion.getSubscriptionProductIds());
                ids.addAll(ProPurchaseActivity.Companion.getTrialProductIds());
                return ids;
            }

            @NonNull
            @Override
            public List<String> getInAppProductIds() {
                return ProPurchaseActivity.Companion.getOneTimeProductIds();
            }

            @Override
            public void observeBillingLifecycle() {
                getLifecycle().addObserver(getBillingManager());
            }

            @Override
            public void onBillingReady() {
                BaseBillingActivity.this.onBillingReady();
                setPremium(hasPremium());
            }

            @Override
            public void onPurchasesUpdated(@NonNull List<? extends Purchase> purchases) {
                setPremium(hasPremium());
            }
        };
    }
}
