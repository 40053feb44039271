/*
 * Shows match event messages in a RecyclerView, newest first. Each row is inflated from the
 * message layout with fonts applied once. Binding reverses the position into the list, picks an
 * icon from the message type and shades some rows. setArray swaps the backing list, which
 * getItemCount and getItem read directly.
 */
package com.ralnorel.bet;

import android.content.Context;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.ralnorel.bet.event.Message;

import java.util.ArrayList;

public class MessagesAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
	
	private ArrayList<Message> objects;
	private final FontManager fontManager;
	
	int sport_id;
	final int color = 235;
	/**
	 * A light gray, 235 in each channel, for rows of type 1 or 3 whose team is 2; all other rows
	 * use the white resource color.
	 */
	final int backColor = Color.rgb(color, color, color);
	final int backColorOdd; 
	private final String language;
	private final Context context;

	public MessagesAdapter(FontManager fontManager, Context context, String language, ArrayList<Message> messages, int sport_id) {
		this.objects = messages;
		this.sport_id = sport_id;
		this.fontManager = fontManager;
		this.context  = context;
		this.language = language;
		backColorOdd = context.getResources().getColor(R.color.white);
	}

	@NonNull @Override
	public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, final int viewType) {
		LayoutInflater inflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		View view = inflater.inflate(R.layout.message, parent, false);
		// Fonts are set here once per inflated view, not on each bind.
		fontManager.updateFonts(view);
		return new MessageViewHolder(view);
	}

	@Override
	public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, final int position) {
		MessageViewHolder currentHolder = (MessageViewHolder) holder;
		Message msg = getItem(position);
		int type = msg.type;
		getMessageIcon(type, currentHolder.icon);
		currentHolder.title.setText(msg.getText());
		// Each row is first reset to white because a recycled holder may still carry the gray of
		// an earlier row.
		currentHolder.all.setBackgroundColor(backColorOdd);
		if((type == 1 || type == 3) && msg.team == 2) {
			currentHolder.all.setBackgroundColor(backColor);
		} 
	}


	// Items are shown newest first
	Message getItem(int position) {
		// Example: with five messages, position 0 reads index 4 and position 4 reads index 0; an
		// index out of range prints the stack trace and returns null.
		Message event = null;
		try {
			event = objects.get(objects.size() - position - 1);
		} catch (Exception e) {
			e.printStackTrace();
		}
		return event;
	}

	void setArray(ArrayList<Message> messages) {
		objects = messages;
	}

	@Override
	public int getItemCount() {
		return objects.size();
	}

	public void getMessageIcon(int type, ImageView icon) {
		// Types 1 and 3 take the sport-specific icon from sport_id; an unlisted type leaves the
		// ImageView's current image, which on a recycled row is the previous message's icon.
		switch (type) {
			case 5:
				icon.setImageResource(R.drawable.msg_goal_icon);
				break;
			case 1:
			case 3:
				icon.setImageResource(Utils.getIconId(sport_id, context));
				break;
			case 2 :
				icon.setImageResource(R.drawable.msg_foul_icon);
				break;
			case 6 :
				icon.setImageResource(R.drawable.msg_corner_icon);
				break;
			case 7:
			case 8:
				icon.setImageResource(R.drawable.msg_card_icon);
				break;
			case 4 :
				icon.setImageResource(R.drawable.msg_timer_icon);
				break;
			case 9 :
				icon.setImageResource(R.drawable.msg_substitution_icon);
				break;
		}
	}
	
	@Override
	public int getItemViewType(int position) {
		// All rows share one layout, so there is a single view type.
		return 0;
	}

    protected static class MessageViewHolder extends RecyclerView.ViewHolder {

		public final View all;
		public final ImageView icon;
		public final TextView title;


		public MessageViewHolder(View all) {
			super(all);
			title = all.findViewById(R.id.text);
			icon = all.findViewById(R.id.icon);
			this.all = all;
		}
	}
}
