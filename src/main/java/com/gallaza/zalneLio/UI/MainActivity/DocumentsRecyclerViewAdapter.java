/*
 * Shows a fixed array of DocumentType values as a RecyclerView list, one inflated row per element
 * with its name text, icon and the supplied typeface. A single click listener, built once in the
 * constructor, is shared by every row. Each bind stores the row's DocumentType in the item view's
 * tag, and a click reads that tag back, marks the type to show its front, and hands it to the
 * caller's onItemClickListener.
 */
package com.gallaza.zalneLio.UI.MainActivity;

import android.content.Context;
import android.graphics.Typeface;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.gallaza.zalneLio.helpers.enums.DocumentType;
import com.zalneLio.R;

public class DocumentsRecyclerViewAdapter extends RecyclerView.Adapter<DocumentsRecyclerViewAdapter.ViewHolder> {

    private DocumentType[] documentTypes;
    private Typeface typeface;
    private Context mContext;

    public interface onItemClickListener {
        void onClick(DocumentType documentType);
    }


    private View.OnClickListener onClickListener;
    public DocumentsRecyclerViewAdapter(DocumentType[] documentTypes, onItemClickListener listener, Context context, Typeface typeface) {
        this.documentTypes = documentTypes;
        this.typeface = typeface;

        // One listener instance serves all rows, so it cannot capture a position; it relies on the
        // tag set in onBindViewHolder, which is replaced whenever a recycled view is rebound.
        onClickListener = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                DocumentType documentType = (DocumentType) v.getTag();
                // setShowFront(true) runs before the callback, so the receiver sees the front
                // selected on the same object held in documentTypes.
                documentType.setShowFront(true);

                listener.onClick(documentType);
            }
        };
    }



    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.gallaza_documents_type_item, parent, false);

        ViewHolder viewHolder = new ViewHolder(view);
        return viewHolder;
    }



    @Override
    public void onBindViewHolder(ViewHolder holder, int position) {
        DocumentType documentType = documentTypes[position];
        holder.textView.setText(documentType.getNameStringId());
        holder.imageView.setImageResource(documentType.getImageResId());

        holder.textView.setTypeface(typeface);

        // Listener and tag are set on every bind because a recycled row view still carries the tag
        // of the element it showed before.
        holder.itemView.setOnClickListener(onClickListener);
        holder.itemView.setTag(documentType);
    }



    @Override
    public int getItemCount() {
        return documentTypes.length;
    }



    class ViewHolder extends RecyclerView.ViewHolder {
        ImageView imageView;
        TextView textView;

        ViewHolder(View view) {
            super(view);

            imageView = view.findViewById(R.id.gallaza_document_icon);
            textView = view.findViewById(R.id.gallaza_document_text_view);
        }
    }
}
