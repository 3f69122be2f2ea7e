/*
 * RecyclerView adapter that turns each item type in the shared ActiveItems into one card, choosing
 * a visitor or standard layout from the type's activationType label. Visitor cards show the type
 * title and a count of that type's activatable permits, with a running-low note. Their button
 * either starts activation for a result or opens the type description dialog, and they hold a
 * nested list of the type's items, each of which also gets a stay notification. Standard cards
 * show only the title and a nested list. getItemViewType, onCreateViewHolder and onBindViewHolder
 * must map view types the same way, or the holder casts in onBindViewHolder fail.
 */
package app.adapters;

import app.dialogs.TitledDialog;

import callback.PermitListener;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.recyclerview.widget.DefaultItemAnimator;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import notifications.StayNotifier;

import org.jetbrains.annotations.NotNull;

import com.obratra.android.R;
import com.obratra.android.activity.PermitActivateActivity;
import com.obratra.android.activity.PermitSummaryActivity;
import com.obratra.android.fragment.PermitDisplayFragment;
import com.obratra.android.objects.ActivatableAuthority;
import com.obratra.android.objects.ActivatablePermit;
import com.obratra.android.objects.ActiveItem;
import com.obratra.android.objects.ActiveItemType;
import com.obratra.android.objects.ActiveItems;

import java.util.ArrayList;
import java.util.Arrays;

public class ActiveItemTypeAdapter extends RecyclerView.Adapter {
    private final Context context;
    private final Activity activity;
	/**
	 * The full data set that every card is cut from; getItemCount treats null as an empty list.
	 */
	private final ActiveItems items;
	/**
	 * Passed on to every TitledDialog and to both nested adapters, so dialogs from any level
	 * report to the same listener.
	 */
	private final PermitListener dialogCallback;

	public ActiveItemTypeAdapter(final Activity activity, final ActiveItems items, final Context context, final PermitListener dialogCallback) {
		this.activity = activity;
		this.items = items;
		this.context = context;
		this.dialogCallback = dialogCallback;
	}

	/**
	 * Views of the visitor card layout, looked up once per holder; a view whose id is absent stays
	 * null, and each bind step skips null views.
	 */
	public static class ActiveTypeHolder extends RecyclerView.ViewHolder {
	    public TextView title;
        public ConstraintLayout activateButton;
	    public ConstraintLayout summaryButton;
		public TextView countText;
		public TextView runningLowText;
		public RecyclerView permitList;
		public ActiveTypeHolder(final View v) {
			super(v);
			title = v.findViewById(R.id.textTitle);
			activateButton = v.findViewById(R.id.buttonActivate);
			summaryButton = v.findViewById(R.id.buttonMyPermits);
			countText = v.findViewById(R.id.textPermitCount);
			runningLowText = v.findViewById(R.id.textRunningLowCount);
			permitList = v.findViewById(R.id.recyclerPermitList);
		}
	}

	/**
	 * The view argument is unused; only the type and the filtered items reach the activation
	 * screen.
	 */
	private void openActivate(final ActiveItemType type, final ActiveItems items, final View view) {
		startActivate(type, items);
	}

	private void showDescriptionDialog(final ActiveItemType type, final View view) {
		showDialog(type.typeDescription);
	}
	
	private void openSummaryForType(final ActiveItemType type, final View view) {
		openSummary(type.typeCode);
	}
	
	private void openSummary(final String typeCode) {
		final Intent intent = new Intent(context, PermitSummaryActivity.class);
		intent.putExtra("TYPE_CODE", typeCode);
		context.startActivity(intent);
	}

	/**
	 * Receives the items already filtered to this type, so the permit count that picks the
	 * listener covers only this card's type; for example two matching permits make the button
	 * start activation.
	 */
	private void bindActionButton(final ActiveTypeHolder holder, final ActiveItemType type, final ActiveItems items) {
		if (holder.activateButton == null) {
			return;
		}

		// With activatable permits the button opens activation, otherwise it shows the type description
		View.OnClickListener listener;
		if (countPermits(items.activatablePermits) > 0) {
			listener = (view) -> openActivate(type, items, view);
		} else {
			listener = (view) -> showDescriptionDialog(type, view);
		}

		holder.activateButton.setOnClickListener(listener);
	}
	
	private void showDialog(final String text) {
		final TitledDialog dialog = new TitledDialog(context, text, dialogCallback);
		dialog.show();
	}
		
	/**
	 * Holders are recycled, so each bind builds a new layout manager and adapter rather than
	 * reusing the previous card's ones.
	 */
	private void setupPermitList(final ActiveTypeHolder holder, final ActiveItemType type, final ActiveItem[] items) {
		if (holder.permitList == null) {
			return;
		}

		// Disabling nested scrolling leaves scrolling to the outer list, so the inner list lays
		// out all its rows.
		holder.permitList.setLayoutManager(new LinearLayoutManager(activity));// set LayoutManager to RecyclerView
		holder.permitList.setNestedScrollingEnabled(false);
		holder.permitList.setHasFixedSize(false);
		holder.permitList.setItemAnimator(new DefaultItemAnimator());

		// The nested adapter gets both this card's sorted items and the full, unfiltered set.
		final ActiveItemsAdapter adapter = new ActiveItemsAdapter(activity, type, items, this.items, context, dialogCallback);
		holder.permitList.setAdapter(adapter);
	}

	/**
	 * Two views of the data are used: the sorted items of this type feed the nested list and the
	 * notifications, while the filtered ActiveItems feed the button and the counts.
	 */
	private void bindActiveType(final ActiveTypeHolder holder, final ActiveItemType type) {
		ActiveItem[] items = this.items.getItemsForType(type);
		// Sorts in place by ActiveItem's natural ordering, so the nested list and the
		// notifications follow that order.
		Arrays.sort(items);

		final ActiveItems filtered = filterItems(type);
		
		if (holder.title != null) {
			holder.title.setText(type.typeDescription);
		}

		bindActionButton(holder, type, filtered);

		bindPermitCount(holder, type, filtered.activatablePermits);

		setupPermitList(holder, type, items);

		// Runs on every bind, including when a recycled holder is bound again.
		postNotifications(items);
	}
	
	/**
	 * The try wraps the whole loop, so the first exception ends it, leaves later items without a
	 * notification, and never reaches the caller.
	 */
	private void postNotifications(final ActiveItem[] items) {
		try {
			for (ActiveItem item : items) {
				StayNotifier.showStayNotification(this.context, StayNotifier.NotificationType.NotificationDigitalPermit, item);
			}
		} catch (SecurityException e) {
			e.getClass().toString();
			e.getMessage();
		} catch (Exception e) {
			e.getClass().toString();
			e.getMessage();
		}
	}
	
	/**
	 * Counts the permits whose isRunningLow is true; the stream count is a long and is narrowed to
	 * int.
	 */
	private static int countRunningLow(final ActivatablePermit[] permits) {
		return (int)Arrays.stream(permits).filter(ActivatablePermit::isRunningLow).count();
	}

	private static int countPermits(final ActivatablePermit[] permits) {
		return permits.length;
	}
	
	/**
	 * The count serves both as the plural quantity and as the format argument; for 3 running low,
	 * the plural form for 3 is filled with 3. With none, the text is hidden with INVISIBLE, so it
	 * keeps its space in the layout.
	 */
	private void bindRunningLowCount(final ActiveTypeHolder holder, final ActivatablePermit[] permits) {
		if (holder.runningLowText == null) {
			return;
		}

		final int count = countRunningLow(permits);
		if (count > 0) {
			final String runningLowDescription = this.context.getResources().getQuantityString(R.plurals.stringRunningLowPluralized, count, count);
			holder.runningLowText.setText(runningLowDescription);
			holder.runningLowText.setVisibility(View.VISIBLE);
		} else {
			holder.runningLowText.setVisibility(View.INVISIBLE);
		}
	}
	
	/**
	 * Needs both the summary button and the count text, or nothing on the card is updated. For 0
	 * permits it shows the fixed none string, otherwise the pluralised count. The summary listener
	 * is set on each bind, so a recycled holder opens the summary for its current type.
	 */
	private void bindPermitCount(final ActiveTypeHolder holder, final ActiveItemType type, final ActivatablePermit[] permits) {
		if (holder.summaryButton == null || holder.countText == null) {
			return;
		}

		final int count = countPermits(permits);
		String description;
		if (count > 0) {
			description =  this.context.getResources().getQuantityString(R.plurals.stringVirtualPermitCountPluralized, count, count);
			bindRunningLowCount(holder, permits);
		} else {
			description = this.context.getString(R.string.stringVirtualPermitsNone);
			// With no permits none runs low, so a recycled holder's running-low text is hidden
			bindRunningLowCount(holder, permits);
		}

		holder.countText.setText(description);
		holder.summaryButton.setOnClickListener((view) -> openSummaryForType(type, view));
	}

    /**
     * Views of the standard card layout; either may be null if its id is absent.
     */
    public static class StandardTypeHolder extends RecyclerView.ViewHolder {
        public TextView typeTitle;
        public RecyclerView itemList;
        public StandardTypeHolder(final View v) {
            super(v);
            typeTitle = v.findViewById(R.id.textActiveType);
            itemList = v.findViewById(R.id.recyclerItemList);
        }
    }
	
	private void setupItemList(final StandardTypeHolder holder, final ActiveItem[] items) {
		if (holder.itemList == null) {
			return;
		}
		
		holder.itemList.setLayoutManager(new LinearLayoutManager(activity));// set LayoutManager to RecyclerView
		holder.itemList.setNestedScrollingEnabled(false);
		holder.itemList.setHasFixedSize(false);
		holder.itemList.setItemAnimator(new DefaultItemAnimator());
		// Unlike the visitor list, this adapter gets only the sorted items, with no type and no
		// full data set.
		final ActivePermitAdapter adapter = new ActivePermitAdapter(activity, items, dialogCallback);
		holder.itemList.setAdapter(adapter);
	}

    /**
     * Standard cards post no notifications and show no counts.
     */
    private void bindStandardType(final StandardTypeHolder holder, final ActiveItemType type) {
        ActiveItem[] items = this.items.getItemsForType(type);
        Arrays.sort(items);

        if (holder.typeTitle != null) {
            holder.typeTitle.setText(type.typeDescription);
        }

        setupItemList(holder, items);
    }

	/**
	 * A null type does nothing. Otherwise the type and the filtered items travel as extras, and
	 * the result returns to the activity under REQUEST_ACTIVATE.
	 */
	private void startActivate(final ActiveItemType itemType, final ActiveItems items) {
		if (itemType == null) {
			return;
		}

		final Intent activateIntent = new Intent(activity, PermitActivateActivity.class);
		activateIntent.putExtra("ARG_ACTIVE_ITEM_TYPE", itemType);
		activateIntent.putExtra("ARG_ACTIVE_ITEMS", items);

		activity.startActivityForResult(activateIntent, PermitDisplayFragment.REQUEST_ACTIVATE);
	}

	// Collects the authorities, permits and types that share the given type code
	private ActiveItems filterItems(final ActiveItemType type) {
		// Each loop keeps the source order. A type with no matches yields empty arrays, not null,
		// so countPermits and the stream calls can always read them.
		final ArrayList<ActivatableAuthority> activatableAuthorities = new ArrayList<>();
		for (final ActivatableAuthority authority : this.items.activatableAuthorities) {
			if (authority.getTypeCode().equals(type.typeCode)) {
				activatableAuthorities.add(authority);
			}
		}

		final ArrayList<ActivatablePermit> activatablePermits = new ArrayList<>();
		for (final ActivatablePermit permit : this.items.activatablePermits) {
			if (permit.typeCode.equals(type.typeCode)) {
				activatablePermits.add(permit);
			}
		}

		final ArrayList<ActiveItemType> itemTypes = new ArrayList<>();
		for (final ActiveItemType itemType : this.items.itemTypes) {
			if (itemType.typeCode.equals(type.typeCode)) {
				itemTypes.add(itemType);
			}
		}

		// Only these three fields are set; every other field of the new ActiveItems keeps its
		// default.
		final ActiveItems filteredItems = new ActiveItems();
		filteredItems.activatableAuthorities = activatableAuthorities.toArray(new ActivatableAuthority[0]);
		filteredItems.activatablePermits = activatablePermits.toArray(new ActivatablePermit[0]);
		filteredItems.itemTypes = itemTypes.toArray(new ActiveItemType[0]);

		return filteredItems;
	}
	
	@Override
	public int getItemCount() {
		if (items == null) {
			return 0;
		}
		return items.itemTypes.length;
	}
	
	@Override
	public int getItemViewType(final int position) {
	    // Only an exact match with the visitor label gives the visitor type; any other label,
	    // including an unknown one, is treated as standard.
	    final String label =  items.itemTypes[position].activationType;

	    if (label.equals(ActiveItemType.ActivationType.VISITOR.getLabel())) {
	        return ActiveItemType.ActivationType.VISITOR.getValue();
        } else {
	        return ActiveItemType.ActivationType.STANDARD.getValue();
        }
    }
	
	@Override
	public void onBindViewHolder(final @NotNull RecyclerView.ViewHolder holder, final int position) {
		final ActiveItemType type = items.itemTypes[position];

		if (getItemViewType(position) == ActiveItemType.ActivationType.STANDARD.getValue()) {
		    final StandardTypeHolder standardTypeHolder = (StandardTypeHolder)holder;
		    bindStandardType(standardTypeHolder, type);
        } else {
		    final ActiveTypeHolder activeTypeHolder = (ActiveTypeHolder)holder;
		    bindActiveType(activeTypeHolder, type);
        }
	}

	// A recycled visitor card's permit list lets go of its adapter, whose redraw timer stops then
	@Override
	public void onViewRecycled(final @NotNull RecyclerView.ViewHolder holder) {
		if (holder instanceof ActiveTypeHolder && ((ActiveTypeHolder) holder).permitList != null) {
			((ActiveTypeHolder) holder).permitList.setAdapter(null);
		}
	}

	/**
	 * The inflater gets the parent only for layout params and does not attach the view, because
	 * RecyclerView attaches holder views itself.
	 */
	@NotNull
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(@NotNull ViewGroup parent, int viewType) {
	    if (viewType == ActiveItemType.ActivationType.VISITOR.getValue()) {
            final View viewVisitor = LayoutInflater.from(parent.getContext()).inflate(R.layout.holder_active_type, parent, false);
            return new ActiveTypeHolder(viewVisitor);
        } else {
            final View viewStandard = LayoutInflater.from(parent.getContext()).inflate(R.layout.holder_item_list, parent, false);
            return new StandardTypeHolder(viewStandard);
        }
    }
}
