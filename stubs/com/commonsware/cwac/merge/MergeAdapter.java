/*
 * Stand-in for the cwac-merge library's MergeAdapter, which no registry serves: a ListAdapter
 * built from sections. addView adds a header that cannot be clicked, addAdapter adds a piece;
 * items, ids and views come from the piece that holds the position.
 */
package com.commonsware.cwac.merge;

import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ListAdapter;

import java.util.ArrayList;
import java.util.List;

public class MergeAdapter extends BaseAdapter {

	// Each piece is either a header View or a ListAdapter.
	private final List<Object> mPieces = new ArrayList<Object>();

	public void addView(View view) {
		mPieces.add(view);
	}

	public void addAdapter(ListAdapter adapter) {
		mPieces.add(adapter);
	}

	@Override
	public int getCount() {
		int count = 0;
		for (Object piece : mPieces) {
			count += sizeOf(piece);
		}
		return count;
	}

	@Override
	public Object getItem(int position) {
		int[] local = new int[1];
		Object piece = pieceAt(position, local);
		return piece instanceof ListAdapter ? ((ListAdapter) piece).getItem(local[0]) : piece;
	}

	@Override
	public long getItemId(int position) {
		int[] local = new int[1];
		Object piece = pieceAt(position, local);
		return piece instanceof ListAdapter ? ((ListAdapter) piece).getItemId(local[0]) : -1;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		int[] local = new int[1];
		Object piece = pieceAt(position, local);
		return piece instanceof ListAdapter
				? ((ListAdapter) piece).getView(local[0], convertView, parent) : (View) piece;
	}

	/**
	 * Each piece adapter gets its own range of view types, so a row is only recycled by the piece
	 * that made it; headers are never recycled.
	 */
	@Override
	public int getViewTypeCount() {
		int count = 0;
		for (Object piece : mPieces) {
			if (piece instanceof ListAdapter) {
				count += ((ListAdapter) piece).getViewTypeCount();
			}
		}
		return Math.max(count, 1);
	}

	@Override
	public int getItemViewType(int position) {
		int typeOffset = 0;
		for (Object piece : mPieces) {
			if (position < sizeOf(piece)) {
				if (piece instanceof View) {
					return IGNORE_ITEM_VIEW_TYPE;
				}
				int type = ((ListAdapter) piece).getItemViewType(position);
				return type < 0 ? type : typeOffset + type;
			}
			position -= sizeOf(piece);
			if (piece instanceof ListAdapter) {
				typeOffset += ((ListAdapter) piece).getViewTypeCount();
			}
		}
		return IGNORE_ITEM_VIEW_TYPE;
	}

	@Override
	public boolean areAllItemsEnabled() {
		return false;
	}

	@Override
	public boolean isEnabled(int position) {
		int[] local = new int[1];
		Object piece = pieceAt(position, local);
		return piece instanceof ListAdapter && ((ListAdapter) piece).isEnabled(local[0]);
	}

	/**
	 * The piece that holds the position (null past the end); local[0] gets the position inside it.
	 */
	private Object pieceAt(int position, int[] local) {
		for (Object piece : mPieces) {
			if (position < sizeOf(piece)) {
				local[0] = position;
				return piece;
			}
			position -= sizeOf(piece);
		}
		return null;
	}

	private static int sizeOf(Object piece) {
		return piece instanceof View ? 1 : ((ListAdapter) piece).getCount();
	}
}
