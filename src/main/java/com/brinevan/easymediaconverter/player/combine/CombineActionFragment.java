/*
 * Lets the user build an ordered list of media files to join into one output, starting from the
 * file the player is showing. CombineActionViewModel, scoped to this fragment, owns the list and
 * the can-combine flag, and the activity-scoped PlayerViewModel supplies the starting file. The
 * Adapter follows every list change with the matching RecyclerView notification, and an
 * ItemTouchHelper turns drags into reorders and swipes into removals. Picking files to add and
 * picking a save location go through activity results with request codes 2 and 1. The save
 * location and the list are then handed to the host activity, which is cast to Listener and
 * PlayerHost. The other methods use fields that onActivityCreated sets.
 */
package com.brinevan.easymediaconverter.player.combine;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.text.format.DateUtils;
import android.text.format.Formatter;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.lifecycle.Observer;
import androidx.lifecycle.ViewModelProvider;
import androidx.recyclerview.widget.ItemTouchHelper;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import app.media.core.model.MediaFile;
import app.media.util.FadeSwipeCallback;
import app.media.util.FilePicker;
import app.media.util.log.Logger;
import com.brinevan.easymediaconverter.R;
import com.brinevan.easymediaconverter.player.ActionCapabilities;
import com.brinevan.easymediaconverter.player.ActionHost;
import com.brinevan.easymediaconverter.player.PlayerHost;
import com.brinevan.easymediaconverter.player.PlayerViewModel;

import java.util.Objects;

public class CombineActionFragment extends Fragment implements ActionHost, ActionCapabilities {
  /**
   * Created in onActivityCreated and used by each drag handle's touch listener to start a drag by
   * hand.
   */
  private ItemTouchHelper itemTouchHelper;
  private Adapter adapter;
  private CombineActionViewModel viewModel;
  private PlayerViewModel sharedModel;

  public static CombineActionFragment newInstance() {
    return new CombineActionFragment();
  }

  @Override
  public boolean isCombinable() {
    return true;
  }

  @Override
  public void onActivityCreated(Bundle savedInstanceState) {
    super.onActivityCreated(savedInstanceState);

    // Scoped to this fragment, so the list lasts as long as the fragment does, not the activity.
    viewModel = new ViewModelProvider(this).get(CombineActionViewModel.class);

    // Scoped to the activity, so this is the same instance the player uses; requireNonNull throws
    // if the fragment has no activity.
    sharedModel = new ViewModelProvider(Objects.requireNonNull(getActivity())).get(PlayerViewModel.class);
    // The player's file, not the first list entry, supplies the output title and MIME type.
    viewModel.setMedia(sharedModel.getMediaFile());

    final RecyclerView recyclerView = Objects.requireNonNull(getView())
        .findViewById(R.id.recyclerview);

    final LinearLayoutManager layoutManager = new LinearLayoutManager(recyclerView.getContext());
    recyclerView.setLayoutManager(layoutManager);

    adapter = new Adapter();
    recyclerView.setAdapter(adapter);

    // Seeds the list with the player's file; isDiscardable keeps this entry from ever being swiped
    // or clicked away.
    adapter.addItem(sharedModel.getMediaFile());

    itemTouchHelper = new ItemTouchHelper(new FadeSwipeCallback() {
      @Override
      public int getMovementFlags(RecyclerView recyclerView, RecyclerView.ViewHolder viewHolder) {
        return adapter.getMovementFlags(viewHolder);
      }

      @Override
      public boolean onMove(RecyclerView recyclerView, RecyclerView.ViewHolder viewHolder,
                       RecyclerView.ViewHolder target) {
        adapter.moveItem(viewHolder, target);
        // Returning true tells ItemTouchHelper the move was applied, because adapter.moveItem has
        // already changed the model and notified the view.
        return true;
      }

      @Override
      public void onSwiped(RecyclerView.ViewHolder viewHolder, int i) {
        adapter.discardViewHolder(viewHolder);
      }
    });
    itemTouchHelper.attachToRecyclerView(recyclerView);

    // Observing with the view lifecycle owner stops callbacks once the view is destroyed; each
    // change asks the host to refresh its action state.
    viewModel.getCanCombine().observe(getViewLifecycleOwner(), new Observer<Boolean>() {
      @Override
      public void onChanged(Boolean canCombine) {
        if (getActivity() != null) {
          ((PlayerHost) getActivity()).onActionStateChanged();
        }
      }
    });
  }

  @Override
  public void pickOutputLocation() {
    final String mimeType = viewModel.getMimeType();
    final String title = viewModel.getCombineTitle();

    final Intent intent = FilePicker.createSaveIntent(mimeType, title);
    // Request code 1 marks the save-location pick in onActivityResult.
    startActivityForResult(intent, 1);
  }

  @Override
  public void onActivityResult(int requestCode, final int resultCode,
                               final Intent resultData) {
    super.onActivityResult(requestCode, resultCode, resultData);

    if (requestCode == 1) {
      final FragmentActivity activity = getActivity();

      FilePicker.handleSaveResult(Objects.requireNonNull(activity), resultCode, resultData, new FilePicker.FilePickerCallback() {
        @Override
        public void onFileSelected(Uri uri) {
          // The title and list are read when the callback fires, so they reflect any reordering
          // done before the pick.
          final String title = viewModel.getCombineTitle();

          final MediaFile[] items = viewModel.getMediaArray();

          ((Listener) activity).onCombine(items, uri, title);
        }
      });
    } else if (requestCode == 2) {
      // Request code 2 adds the picked media; a cancelled pick changes nothing.
      if (resultCode == Activity.RESULT_OK) {
        try {
          for (MediaFile mediaFile : MediaFile.fromResultIntent(Objects.requireNonNull(getContext()),
              resultData)) {
            // addItem skips files already listed, so picking the same file again adds no row.
            adapter.addItem(mediaFile);
          }
        } catch (Exception e) {
          // Files added before the failure stay in the list; the rest of the result is dropped.
          Logger.logException(e);
        }
      }
    }
  }

  @Override
  public void pickFilesToAdd() {
    // Request code 2 marks this pick in onActivityResult.
    final Intent intent = Intent.createChooser(FilePicker.createPickMediaIntent(), null);
    startActivityForResult(intent, 2);
  }

  @Override
  public boolean isReadyForAction() {
    // canCombine starts as false in the view model, so the value is not null; it turns true once
    // two or more files are listed.
    return Objects.requireNonNull(viewModel.getCanCombine().getValue());
  }

  @Override
  public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
    return inflater.inflate(R.layout.fragment_combine_action, container, false);
  }

  /**
   * The host activity gets the files in list order, the chosen output Uri and the suggested title.
   */
  public interface Listener {
    void onCombine(MediaFile[] items, Uri uri, String title);
  }

  /**
   * Reads every row straight from the view model, so each model change has to be followed by the
   * matching notify call here.
   */
  public class Adapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
    private boolean isReorderable() {
      // With a single entry there is nothing to reorder, so the drag handle is hidden.
      return viewModel.getItemCount() > 1;
    }

    private boolean isDiscardable(int position) {
      // Only the player's own file is kept from being removed, compared with MediaFile.equals;
      // every added file can be discarded.
      return !viewModel.getItem(position).item.equals(sharedModel.getMediaFile());
    }

    @Override
    public int getItemCount() {
      return viewModel.getItemCount();
    }

    private void bindItem(ItemHolder holder, int position) {
      final CombineActionViewModel.CombineItem item = viewModel.getItem(position);

      // The last flag reserves an invisible discard slot whenever there are several rows, so the
      // player's row lines up with the removable ones.
      holder.bind(Objects.requireNonNull(CombineActionFragment.this.getContext()), item, isReorderable(), isDiscardable(position),
          viewModel.getItemCount() > 1);
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
      bindItem((ItemHolder) holder, position);
    }

    private void removeItem(int pos) {
      viewModel.removeItem(pos);

      notifyItemRemoved(pos);

      // Dropping to one row also hides the drag handle and frees the discard slot, which only a
      // rebind of position 0 shows.
      if (viewModel.getItemCount() == 1) {
        // We need to refresh the remaining item to get rid of the padding.
        notifyItemChanged(0);
      }
    }

    @Override
    @SuppressLint("ClickableViewAccessibility")
    public RecyclerView.ViewHolder onCreateViewHolder(final ViewGroup parent, int viewType) {
      final LayoutInflater inflater = LayoutInflater.from(parent.getContext());

      final View itemView = inflater.inflate(R.layout.fragment_combine_action_listitem, parent, false);

      final View dragHandleView = itemView.findViewById(R.id.drag_handle);
      final View discardView = itemView.findViewById(R.id.discard_button);

      final ItemHolder holder = new ItemHolder(
          itemView,
          itemView.findViewById(R.id.card_interior_layout),
          dragHandleView,
          discardView,
          itemView.findViewById(R.id.name),
          itemView.findViewById(R.id.date),
          itemView.findViewById(R.id.size),
          new CombineActionViewModel.DurationBinder(
              itemView.findViewById(R.id.duration),
        /*owner*/CombineActionFragment.this,
              viewModel.getDurationCache(),
              new CombineActionViewModel.DurationBinder.Callback() {
                @Override
                public void onOtherFileLoaded() {
                  // A duration finished loading for a file this row no longer shows, so every row
                  // is rebound and the row now showing that file reads the cached value.
                  adapter.notifyDataSetChanged();
                }
              }));

      dragHandleView.setOnTouchListener(new View.OnTouchListener() {
        @Override
        public boolean onTouch(View v, MotionEvent event) {
          if (event.getActionMasked() == MotionEvent.ACTION_DOWN) {
            // Starts the drag as soon as the handle is touched instead of waiting for a long
            // press; returning false lets the event go on.
            itemTouchHelper.startDrag(holder);
          }
          return false;
        }
      });

      discardView.setOnClickListener(new View.OnClickListener() {
        @Override
        public void onClick(View view) {
          // The position is read at click time, since rows may have moved since this holder was
          // created.
          removeItem(holder.getAdapterPosition());
        }
      });

      return holder;
    }

    /**
     * With the player's file at 0 and one added file at 1, both rows get UP and DOWN, row 0 gets
     * no swipe flags, and row 1 gets START and END.
     */
    int getMovementFlags(RecyclerView.ViewHolder viewHolder) {
      final int pos = viewHolder.getAdapterPosition();

      int dragFlags = 0;
      if (isReorderable()) {
        dragFlags = ItemTouchHelper.UP | ItemTouchHelper.DOWN;
      }
      int swipeFlags = 0;
      if (isDiscardable(pos)) {
        swipeFlags = ItemTouchHelper.START | ItemTouchHelper.END;
      }

      return ItemTouchHelper.Callback.makeMovementFlags(dragFlags, swipeFlags);
    }

    void moveItem(RecyclerView.ViewHolder viewHolder, RecyclerView.ViewHolder target) {
      final int from = viewHolder.getAdapterPosition();
      final int to = target.getAdapterPosition();
      // The model is changed before the notify call so any rebind sees the new order; for example,
      // moving 0 to 2 in [A, B, C] gives [B, C, A].
      viewModel.moveItem(from, to);
      notifyItemMoved(from, to);
    }

    void discardViewHolder(RecyclerView.ViewHolder holder) {
      removeItem(holder.getAdapterPosition());
    }

    void addItem(MediaFile media) {
      // newPos is -1 when the file is already listed, and then no row is inserted.
      final int newPos = viewModel.addItem(media);
      if (newPos >= 0) {
        notifyItemInserted(newPos);
      }

      // For example, adding B to [A] makes A show its drag handle and reserve a discard slot.
      if (viewModel.getItemCount() == 2) {
        // We need to refresh the first item to adjust the padding, now that we have two items.
        notifyItemChanged(0);
      }
    }
  }

  /**
   * Keeps the row's views so binding doesn't search the layout again; durationBinder fills the
   * duration field.
   */
  private static class ItemHolder extends RecyclerView.ViewHolder {
    private final View cardInterior;
    private final View dragHandle;
    private final View discardButton;
    private final TextView nameView;
    private final TextView dateView;
    private final TextView sizeView;
    private final CombineActionViewModel.DurationBinder durationBinder;

    ItemHolder(View itemView, View cardInterior, View dragHandle, View discardButton,
               TextView nameView, TextView dateView, TextView sizeView, CombineActionViewModel.DurationBinder
                   durationBinder) {
      super(itemView);

      this.cardInterior = cardInterior;
      this.dragHandle = dragHandle;
      this.discardButton = discardButton;
      this.nameView = nameView;
      this.dateView = dateView;
      this.sizeView = sizeView;
      this.durationBinder = durationBinder;
    }

    /**
     * Adds the text margin on a side only when the control there is GONE; an INVISIBLE discard
     * button still takes space, so that side gets no margin.
     */
    private void updateMargins(Context context) {
      final boolean isDragGone = dragHandle.getVisibility() == View.GONE,
          isDiscardGone = discardButton.getVisibility() == View.GONE;

      final int textMargin = context.getResources()
          .getDimensionPixelSize(R.dimen.text_margin);

      // The cast holds only while the card interior sits directly inside a FrameLayout.
      final FrameLayout.LayoutParams layoutParams =
          (FrameLayout.LayoutParams) cardInterior.getLayoutParams();
      layoutParams.setMarginStart(isDragGone ? textMargin : 0);
      layoutParams.setMarginEnd(isDiscardGone ? textMargin : 0);
      cardInterior.setLayoutParams(layoutParams);
    }

    void bind(Context context, CombineActionViewModel.CombineItem combineItem, boolean canReorder,
              boolean canDiscard, boolean reserveDiscardSpace) {
      if (canReorder) {
        dragHandle.setVisibility(View.VISIBLE);
      } else {
        dragHandle.setVisibility(View.GONE);
      }

      if (canDiscard) {
        discardButton.setVisibility(View.VISIBLE);
      } else {
        if (reserveDiscardSpace) {
          // INVISIBLE keeps the button's width, so this row's text lines up with the removable
          // rows.
          discardButton.setVisibility(View.INVISIBLE);
        } else {
          discardButton.setVisibility(View.GONE);
        }
      }

      // Runs after the visibilities above are set, because the margins are read from them.
      updateMargins(context);

      nameView.setText(combineItem.item.getFileName());
      durationBinder.bind(combineItem.item);

      // A last-modified time of zero or less is treated as unknown and shown blank.
      if (combineItem.item.getLastModified() > 0) {
        dateView.setText(DateUtils.formatDateTime(context, combineItem.item.getLastModified(),
            DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_SHOW_TIME));
      } else {
        dateView.setText("");
      }
      sizeView.setText(Formatter.formatFileSize(context, combineItem.item.getSize()));
    }
  }
}
