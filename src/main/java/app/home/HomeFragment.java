/*
 * Wires the home list together. The presenter builds every row up front, and the adapter starts
 * with filter(null), which is all rows; later searches come back through showItems. Click
 * listeners go only on module rows (HomeListAdapter.ItemViewHolder) as they attach, and are
 * cleared on detach. A click looks up the row's current adapter position and asks MainActivity to
 * open that row's module.
 */
package app.home;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import app.list.adapters.HomeListAdapter;

import com.appyet.activity.MainActivity;
import com.appyet.context.ApplicationContext;
import com.soccer.prediction.betting.tips.app.R;

import java.util.List;

/**
 * The home screen: the app's modules through HomeListAdapter and HomePresenter. The header row
 * keeps the list below the toolbar; tapping a module row opens that module.
 */
public class HomeFragment extends Fragment implements HomePresenter.HomeView {
    /**
     * ExploreListAdapter's model: its rows, with just the fields that adapter reads.
     */
    public static class ModuleItem {
        public Long moduleId;
        public boolean isDivider;
        public String title;
        public String statusLabel;
        public List<String> labels;
    }

    public RecyclerView recyclerView;
    public HomeListAdapter adapter;
    public HomePresenter presenter;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.home_fragment, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        ApplicationContext appContext = (ApplicationContext) requireContext().getApplicationContext();
        presenter = new HomePresenter(appContext, this);
        // The presenter is created first because the adapter takes both it and its full row list.
        adapter = new HomeListAdapter(appContext, presenter, presenter.filter(null), R.layout.home_item, false,
                appContext.themeManager.isDarkTheme());
        recyclerView = view.findViewById(R.id.recycler_list);
        recyclerView.setLayoutManager(new LinearLayoutManager(getContext()));
        recyclerView.setAdapter(adapter);
        recyclerView.addOnChildAttachStateChangeListener(new RecyclerView.OnChildAttachStateChangeListener() {
            @Override
            public void onChildViewAttachedToWindow(View child) {
                if (recyclerView.getChildViewHolder(child) instanceof HomeListAdapter.ItemViewHolder) {
                    child.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            int position = recyclerView.getChildAdapterPosition(v);
                            // NO_POSITION covers a view that is being removed, and the activity
                            // check covers a fragment that is already detached.
                            if (position != RecyclerView.NO_POSITION && getActivity() != null) {
                                ((MainActivity) getActivity()).openModule(adapter.getItem(position).moduleId);
                            }
                        }
                    });
                }
            }

            @Override
            public void onChildViewDetachedFromWindow(View child) {
                // Clearing on detach means a view off screen holds no listener that captures this
                // fragment.
                child.setOnClickListener(null);
            }
        });
    }

    /**
     * The presenter's search result; setItems keeps its own list, so each search hands a new one.
     */
    @Override
    public void showItems(List<HomePresenter.HomeItem> items) {
        adapter.setItems(items);
    }
}
