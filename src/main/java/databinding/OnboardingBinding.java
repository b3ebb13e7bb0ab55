/*
 * Holds the onboarding layout's views, each looked up once by id, so the host reaches them as
 * fields. inflate builds the view tree and passes its root to the private constructor, which fills
 * every field from it; getRoot returns that same root for the host to show.
 */
package databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.viewbinding.ViewBinding;
import androidx.viewpager2.widget.ViewPager2;

import com.galdafen.cropvideos.R;
import com.galdafen.cropvideos.onBoarding.CustomDeshedProgressView;

/**
 * View binding of layout/onboarding, the onboarding host: the pager, the step dots, the purchase
 * status and the three links.
 */
public final class OnboardingBinding implements ViewBinding {

    @NonNull
    private final View rootView;
    @NonNull
    public final ViewPager2 viewPager;
    @NonNull
    public final CustomDeshedProgressView progressView;
    @NonNull
    public final TextView purchaseStatus;
    @NonNull
    public final TextView privacyPolicy;
    @NonNull
    public final TextView termsConditions;
    @NonNull
    public final TextView acknowledgements;

    private OnboardingBinding(@NonNull View rootView) {
        // Every lookup searches the tree below this root, so the fields belong to this one
        // inflation.
        this.rootView = rootView;
        viewPager = rootView.findViewById(R.id.view_pager);
        progressView = rootView.findViewById(R.id.progress_view);
        purchaseStatus = rootView.findViewById(R.id.purchase_status);
        privacyPolicy = rootView.findViewById(R.id.privacy_policy);
        termsConditions = rootView.findViewById(R.id.terms_conditions);
        acknowledgements = rootView.findViewById(R.id.acknowledgements);
    }

    @NonNull
    public static OnboardingBinding inflate(@NonNull LayoutInflater inflater) {
        // With no parent and attachToRoot false, the root comes back unattached and the caller
        // must add it, for example as the activity's content.
        return new OnboardingBinding(inflater.inflate(R.layout.onboarding, null, false));
    }

    @Override
    @NonNull
    public View getRoot() {
        return rootView;
    }
}
