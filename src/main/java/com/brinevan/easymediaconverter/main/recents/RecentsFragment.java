/*
 * Binds the list published by RecentsViewModel to a RecyclerView that uses one row layout, and
 * sends swipes and taps back to that view model. onViewCreated gives the view model the
 * application's recent files and then observes two LiveData streams. A new item list replaces the
 * adapter's list and rebinds every row. A progress update rebinds the rows with a payload, so
 * their adapter positions stay as they are. onResume asks the view model to refresh, so the list
 * is rebuilt each time the fragment comes back to the foreground.
 */
package com.brinevan.easymediaconverter.main.recents;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.fragment.app.Fragment;
import androidx.lifecycle.ViewModelProvider;
import androidx.recyclerview.widget.ItemTouchHelper;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import app.media.util.FadeSwipeCallback;

import com.brinevan.easymediaconverter.R;
import com.brinevan.easymediaconverter.application.BaseApplication;
import com.brinevan.easymediaconverter.main.MainActivity;

import java.util.ArrayList;
import java.util.List;

/**
 * Shows RecentsViewModel's list. Conversion, queued, processing and recent rows are dismissed by
 * swiping them away.
 */
public class RecentsFragment extends Fragment {
    /**
     * Created with the fragment rather than with its view, so the same adapter instance is
     * attached to every RecyclerView that onViewCreated builds.
     */
    private final Adapter adapter = new Adapter();
    /**
     * Assigned in onViewCreated, which runs before onResume and before any row is bound, so
     * refresh, the swipe callback and the row listeners never read it unset.
     */
    private RecentsViewModel viewModel;

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_recents, container, false);
    }

    @Override
    public void onViewCreated(@NonNull View view, Bundle savedInstanceState) {
        // Scoped to the fragment, so a recreated view gets the same view model instance back.
        viewModel = new ViewModelProvider(this).get(RecentsViewModel.class);
        // Runs on every view creation, including when the view model already exists from an
        // earlier view.
        viewModel.setRecentFiles(((BaseApplication) requireActivity().getApplication()).getAppComponents().getRecentFiles());

        final RecyclerView recyclerView = view.findViewById(R.id.recents_list);
        recyclerView.setLayoutManager(new LinearLayoutManager(requireContext()));
        recyclerView.setAdapter(adapter);
        new ItemTouchHelper(new FadeSwipeCallback() {
            @Override
            public int getMovementFlags(@NonNull RecyclerView recyclerView, @NonNull RecyclerView.ViewHolder viewHolder) {
                // The bound item, since a list update leaves no adapter position until the next layout.
                final RecentsViewModel.RecentsListItem item = ((ItemHolder) viewHolder).item;
                // Any other item gets zero swipe flags and stays in place. Swipeable rows may go
                // either way.
                final boolean swipeable = item instanceof RecentsViewModel.TimedItem
                        || item instanceof RecentsViewModel.RecentEntryItem;
                // The drag flags are 0, so rows are never reordered.
                return makeMovementFlags(0, swipeable ? ItemTouchHelper.START | ItemTouchHelper.END : 0);
            }

            @Override
            public boolean onMove(@NonNull RecyclerView recyclerView, @NonNull RecyclerView.ViewHolder viewHolder,
                                  @NonNull RecyclerView.ViewHolder target) {
                // No drag direction is ever enabled, so no move is accepted.
                return false;
            }

            @Override
            public void onSwiped(@NonNull RecyclerView.ViewHolder viewHolder, int direction) {
                // The adapter is not changed here. The list shown after the swipe comes from the
                // items observer below.
                viewModel.onItemAction(viewHolder.getAdapterPosition());
            }
        }).attachToRecyclerView(recyclerView);

        // Tied to the view lifecycle, so these observers are removed when the view is destroyed
        // and do not pile up when it is recreated.
        viewModel.getItems().observe(getViewLifecycleOwner(), items -> {
            adapter.items = items;
            // There is no diffing, so every list update rebinds all rows.
            adapter.notifyDataSetChanged();
        });
        viewModel.getProgress().observe(getViewLifecycleOwner(), progress -> {
            // There is a single value for the whole list. Only a ConversionItem marked current
            // shows its bar.
            adapter.progress = progress;
            // A change with a payload keeps the adapter positions and rebinds the same rows, so a swipe goes on.
            adapter.notifyItemRangeChanged(0, adapter.getItemCount(), progress);
        });
    }

    @Override
    public void onResume() {
        super.onResume();
        // Runs on every return to the foreground, not only the first time.
        viewModel.refresh();
    }

    /**
     * Views are looked up once per holder. item is the last item bound here and is what
     * getMovementFlags reads.
     */
    private static class ItemHolder extends RecyclerView.ViewHolder {
        final TextView title;
        final TextView detail;
        final ProgressBar progress;
        final Button action;
        RecentsViewModel.RecentsListItem item;

        ItemHolder(View itemView) {
            super(itemView);
            title = itemView.findViewById(R.id.title);
            detail = itemView.findViewById(R.id.detail);
            progress = itemView.findViewById(R.id.progress);
            action = itemView.findViewById(R.id.action_button);
        }
    }

    private class Adapter extends RecyclerView.Adapter<ItemHolder> {
        /**
         * Replaced wholesale by the items observer. It starts empty, so getItemCount is 0 before
         * the first emission.
         */
        List<RecentsViewModel.RecentsListItem> items = new ArrayList<>();
        /**
         * Null until the first progress emission. The bind treats null as 0.
         */
        Float progress;

        @Override
        public int getItemCount() {
            return items.size();
        }

        @NonNull
        @Override
        public ItemHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
            return new ItemHolder(LayoutInflater.from(parent.getContext()).inflate(R.layout.item_recent, parent, false));
        }

        /**
         * One row layout serves every kind of item; each kind shows only the views it needs.
         */
        @Override
        public void onBindViewHolder(@NonNull ItemHolder holder, int position) {
            // holder.item is set before any branch, so the swipe flags always match what the row
            // shows.
            final RecentsViewModel.RecentsListItem item = holder.item = items.get(position);
            // An item that matches no branch shows an empty title, and its detail view is hidden.
            String title = "", detail = null;
            boolean showProgress = false;
            // Rows are recycled, so the header's button and an entry's click listener are cleared
            // on each bind. Otherwise they could stay on a reused row.
            holder.action.setVisibility(View.GONE);
            holder.itemView.setOnClickListener(null);

            if (item instanceof RecentsViewModel.ConversionsHeaderItem) {
                title = getString(R.string.conversions);
            } else if (item instanceof RecentsViewModel.ConversionItem) {
                final RecentsViewModel.ConversionItem conversionItem = (RecentsViewModel.ConversionItem) item;
                title = conversionItem.conversion.outputName;
                detail = getString(R.string.converting);
                showProgress = conversionItem.current;
                // The fraction becomes a percentage, for example 0.42f gives 42. It is set even
                // when the bar is hidden.
                holder.progress.setProgress(progress == null ? 0 : (int) (progress * 100));
            } else if (item instanceof RecentsViewModel.QueuedItem) {
                title = ((RecentsViewModel.QueuedItem) item).conversion.outputName;
                detail = getString(R.string.queued);
            } else if (item instanceof RecentsViewModel.ProcessingItem) {
                title = ((RecentsViewModel.ProcessingItem) item).conversion.outputName;
                detail = getString(R.string.preparing);
            } else if (item instanceof RecentsViewModel.RecentsHeaderItem) {
                title = getString(R.string.recent_files);
                holder.action.setVisibility(View.VISIBLE);
                // The button is visible only on this header row.
                holder.action.setOnClickListener(v -> viewModel.clearHistory());
            } else if (item instanceof RecentsViewModel.ClearHistoryItem) {
                title = getString(R.string.clear_saved_outputs);
                // The position is read from the holder when the row is clicked, not captured at
                // bind time, so it still points at the row after the list shifts.
                holder.itemView.setOnClickListener(v -> viewModel.onItemAction(holder.getAdapterPosition()));
            } else if (item instanceof RecentsViewModel.RecentEntryItem) {
                final RecentFiles.RecentEntry entry = ((RecentsViewModel.RecentEntryItem) item).entry;
                title = entry.file.getFileName();
                // The host must be MainActivity, or this cast fails when the row is tapped.
                holder.itemView.setOnClickListener(v -> ((MainActivity) requireActivity()).openFile(entry.file));
            }

            holder.title.setText(title);
            holder.detail.setText(detail);
            // A null detail hides the view, so headers and recent entries show a single line.
            holder.detail.setVisibility(detail == null ? View.GONE : View.VISIBLE);
            holder.progress.setVisibility(showProgress ? View.VISIBLE : View.GONE);
        }
    }
}
