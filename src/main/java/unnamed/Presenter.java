package unnamed;

import com.drarobex.main.fragment.BaseFragment;

/**
 * Receives a fragment's notifications on the main thread (BaseFragment.notifyPresenter).
 */
public interface Presenter {
    void notifyFragment(BaseFragment fragment);
}
