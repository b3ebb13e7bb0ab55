package pager;

import androidx.annotation.NonNull;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentManager;
import androidx.viewpager2.adapter.FragmentStateAdapter;

import com.galdafen.cropvideos.onBoarding.OnBoardingFragment;
import com.galdafen.cropvideos.onBoarding.OnBoardingFragment2;
import com.galdafen.cropvideos.onBoarding.OnBoardingVideoFragment;

/**
 * The onboarding pages: two intro videos, the consent page, and the paywall last.
 */
public class PagerAdapter2 extends FragmentStateAdapter {

    private final FragmentManager fragmentManager;

    public PagerAdapter2(@NonNull FragmentActivity activity) {
        super(activity);
        fragmentManager = activity.getSupportFragmentManager();
    }

    @NonNull
    @Override
    public Fragment createFragment(int position) {
        switch (position) {
            case 0:
                return OnBoardingVideoFragment.Companion.newInstance(false);
            case 1:
                return OnBoardingVideoFragment.Companion.newInstance(true);
            case 2:
                return new OnBoardingFragment2();
            default:
                return new OnBoardingFragment();
        }
    }

    @Override
    public int getItemCount() {
        return 4;
    }

    /**
     * The page shown at position, or null while the pager has not added it yet
     * (FragmentStateAdapter tags each page "f" + its item id, which is its position).
     */
    public Fragment getFragment(int position) {
        return fragmentManager.findFragmentByTag("f" + getItemId(position));
    }
}
