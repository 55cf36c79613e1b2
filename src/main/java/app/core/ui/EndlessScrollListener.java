package app.core.ui;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

/**
 * Implements endless scrolling for RecyclerView
 */
public abstract class EndlessScrollListener extends RecyclerView.OnScrollListener
{
	// The minimum amount of items to have below your current scroll position before loading
	// more.
	public int visibleThreshold = 5;
	// The current offset index of data you have loaded
	public int currentPage = 0;
	// The total number of items in the dataset after the last load
	public int previousTotal = 0;
	// True if we are still waiting for the last set of data to load.
	public boolean loading = true;
	public LinearLayoutManager layoutManager;

	public int firstVisibleItem;

	public int totalItemCount;

	public int childCount;

	public EndlessScrollListener(LinearLayoutManager llm)
	{

		layoutManager = llm;
	}

	public int getCurrentPage()
	{

		return currentPage;
	}

	public abstract void onLoadMore(int page);

	@Override
    public void onScrolled(RecyclerView recyclerView, int dx, int dy)
	{

		super.onScrolled(recyclerView, dx, dy);
		childCount = recyclerView.getChildCount();
		totalItemCount = layoutManager.getItemCount();
		firstVisibleItem = layoutManager.findFirstVisibleItemPosition();

		// Loading clears only once the item count grows past the count seen before.
		if (loading)
		{
			if (totalItemCount > previousTotal)
			{
				loading = false;
				previousTotal = totalItemCount;
			}
		}
		// Worked example: total 20, children 8, firstVisibleItem 7 gives 12 <= 12, so the next page is
		// requested.
		if (!loading && (totalItemCount - childCount) <= (firstVisibleItem + visibleThreshold))
		{
			// End has been reached

			currentPage++;

			onLoadMore(currentPage);

			// Set after the call, so no further request fires until the item count grows.
			loading = true;
		}
	}

	public void setCurrentPage(int currentPage)
	{

		previousTotal = currentPage;
		this.currentPage = currentPage;
	}
}
