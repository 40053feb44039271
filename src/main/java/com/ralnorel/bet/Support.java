/*
 * Builds a support screen from a contacts JSON reply and posts a contact form back to the server.
 * onCreateView sets up the path header and four expandable sections, hiding the contact_us
 * section, and registers the fragment as a user listener until onDestroy. onActivityCreated and
 * each login change request the contacts, and createItems fills the sections from the reply and
 * stores the form action in url. The send button collects the form fields, and sendMessage posts
 * them to that url and shows the reply's title and message.
 */
package com.ralnorel.bet;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.text.Html;
import android.text.Layout;
import android.text.Spannable;
import android.text.method.LinkMovementMethod;
import android.text.style.URLSpan;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import java.util.ArrayList;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONArray;
import org.json.JSONObject;

public class Support extends BaseFragment implements User.Listener {
	/**
	 * Empty until createItems reads the form action from a contacts reply; sendMessage posts to
	 * whatever value it holds at that moment.
	 */
	private String url = "";
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		final View view = inflater.inflate( R.layout.support, container, false );
		final PathItem path = (PathItem)view.findViewById(R.id.path);
		path.addTextItem( getActivity().getResources().getText( R.string.ralnorel_support ).toString() );
		path.addTextIconTextItem( getActivity().getResources().getText( R.string.support ).toString(), R.string.icon_support );
		addLinesToPath(path);
		{
			final ViewGroup content = (ViewGroup)view.findViewById(R.id.content);
			{
				final ExpandButton button = (ExpandButton)content.findViewById(R.id.info);						
				button.getArrow().setRange( 0, 180 );
				button.setButtonText( R.string.welcome );
			}
			{
				final ExpandButton button = (ExpandButton)content.findViewById(R.id.contacts);						
				button.getArrow().setRange( 0, 180 );
				button.setButtonText( R.string.contact_us );
			}
			{
				// Starts hidden; createItems shows it only when the reply has a contact_us entry,
				// and then hides the contacts section instead.
				final ExpandButton button = (ExpandButton)content.findViewById(R.id.contact_us);						
				button.getArrow().setRange( 0, 180 );
				button.setButtonText( R.string.contact_us );
				button.setVisibility( View.GONE );
			}
			{
				final ExpandButton button = (ExpandButton)content.findViewById(R.id.contact);						
				button.getArrow().setRange( 0, 180 );
				button.setButtonText( R.string.send_message );
			}
		}	
	
		// Paired with the removal in onDestroy, so login changes stop reaching the fragment once
		// it is destroyed.
		getApi().getUser().addListener( this );		
		return view;
	}
	
	@Override
	public void onDestroy() {
		getApi().getUser().removeListener(this);
		super.onDestroy();
	}
	
	/**
	 * Fills the sections from one contacts reply and can run again after each login change. It
	 * returns quietly when the view no longer exists. optString gives an empty string for a
	 * missing key, but getJSONObject and getString throw when form, action, fields, category,
	 * values, a required title, message or submit is missing. The catch then leaves the rest of
	 * the contact form unfilled and the contact section not shown.
	 */
	private void createItems( JSONObject json ) {
		View view = getView();
		if ( view == null ) return;
		try {
			final ViewGroup content = (ViewGroup)view.findViewById(R.id.content);
			{
				ExpandButton button = (ExpandButton)content.findViewById(R.id.info);
				button.getButton().setBackgroundDrawable( createFillLineBottom( getResources().getColor( R.color.suport_expand_back ) ) );
				button.getContainer().setBackgroundDrawable( createLineBottom() );
				TextView textView = (TextView)button.getContainer().findViewById( R.id.text );
				// The custom movement method sends taps on links in the welcome text to the
				// activity first and opens a browser only as a fallback.
				textView.setMovementMethod(new CustomLinkMovementMethod(getActivity()));
				String text = json.optString("text");
				if ( text.endsWith( "<br>" ) ) text = text.substring( 0, text.length()-4 ); // drop the trailing line break
				textView.setText( Html.fromHtml( text ) );
				textView.setPadding(0, 0, 0, 0);
				textView.setIncludeFontPadding(false);
				textView.setLinkTextColor( getResources().getColor(R.color.support_text2) );
			}
			
			final ExpandButton contacts = (ExpandButton)content.findViewById(R.id.contacts);
			final ExpandButton contactUs = (ExpandButton)content.findViewById(R.id.contact_us);
			// Only one of the two contact sections ends up visible: the HTML contact_us block when
			// that key exists, otherwise the email, phone and address details.
			if (json.has("contact_us")) {
				contactUs.getButton().setBackgroundDrawable( createFillLineBottom( getResources().getColor( R.color.suport_expand_back ) ) );
				contactUs.getContainer().setBackgroundDrawable( createLineBottom() );
				final TextView textView = (TextView)contactUs.getContainer().findViewById(R.id.contact_us_text);
				textView.setMovementMethod(new LinkMovementMethod());
				textView.setText( Html.fromHtml( json.optString("contact_us") ) );
				textView.setPadding( 0, 0, 0, 0);
				textView.setIncludeFontPadding( false );
				textView.setLinkTextColor( getResources().getColor(R.color.support_text2) );
				contactUs.setVisibility( View.VISIBLE );
				contacts.setVisibility( View.GONE );
			} else {
				contacts.getButton().setBackgroundDrawable( createFillLineBottom( getResources().getColor( R.color.suport_expand_back ) ) );
				contacts.getContainer().setBackgroundDrawable( createLineBottom() );
				final ViewGroup container = (ViewGroup)contacts.getContainer();
				{
					final TextView email = (TextView)container.findViewById(R.id.email);
					email.setText( json.optString("email") );
					email.setClickable( true );
					email.setOnClickListener( new View.OnClickListener() {					
						@Override
						public void onClick(View v) {
							try {								
							    final Intent emailIntent = new Intent( android.content.Intent.ACTION_VIEW );
								// The link is built from the text shown, which is the email from
								// the reply; a failure to start an activity is caught and only
								// printed.
								emailIntent.setData( Uri.parse("mailto:" + email.getText().toString() ) );
								startActivity(emailIntent);
							    
							} catch (Exception e) {
								e.printStackTrace();
							}
						}
					});
				}
				{
					final TextView phone = (TextView)container.findViewById(R.id.phone);
					phone.setText( json.optString("phone") );
					phone.setClickable( true );
					phone.setOnClickListener( new View.OnClickListener() {					
						@Override
						public void onClick(View v) {
							try {
							    final Intent intent = new Intent(Intent.ACTION_VIEW);
							    intent.setData(Uri.parse("tel:" + phone.getText().toString() ));
							    startActivity(intent);
							} catch (Exception e) {
								e.printStackTrace();
							}
						}
					});
				}
								
				((TextView)container.findViewById(R.id.phone)).setText( json.optString("phone") );
				// For this build type the address and the three info lines are hidden instead of
				// filled.
				if ( BuildConfig.type == AppType.BY ) {
					container.findViewById(R.id.address).setVisibility( View.GONE );	
					container.findViewById(R.id.info_1).setVisibility( View.GONE );	
					container.findViewById(R.id.info_2).setVisibility( View.GONE );	
					container.findViewById(R.id.info_3).setVisibility( View.GONE );	
				}				
				else {
					((TextView)container.findViewById(R.id.address)).setText( json.optString("address") );	
					((TextView)container.findViewById(R.id.info_1)).setText( json.optString("info_1") );	
					((TextView)container.findViewById(R.id.info_2)).setText( json.optString("info_2") );	
					((TextView)container.findViewById(R.id.info_3)).setText( json.optString("info_3") );
				}
				contacts.setVisibility( View.VISIBLE );
				contactUs.setVisibility( View.GONE );
			}
			
			ExpandButton contact = (ExpandButton)content.findViewById(R.id.contact);
			contact.getButton().setBackgroundDrawable( createFillLineBottom( getResources().getColor( R.color.suport_expand_back ) ) );
			
			final ViewGroup cc = (ViewGroup)contact.getContainer();
			{				
				// The form's action becomes the post target, and fields describes each input.
				// Email and name are optional, while category, message and submit must be present.
				final JSONObject card = json.getJSONObject( "form" );
				url = card.getString( "action" );
				final JSONObject fields = card.getJSONObject( "fields" );

				final ComboBox type = (ComboBox)cc.findViewById(R.id.type);
				final JSONObject field = fields.getJSONObject( "category" );
				initTypes( type, field.getJSONArray( "values" ) );
				type.getText().setHint( field.getString( "title" ) );
												
				final EditText emailT = (EditText)cc.findViewById(R.id.email);
				if ( fields.has( "email" ) ) {
					emailT.setHint( fields.getJSONObject( "email" ).getString( "title" ) );
					emailT.setVisibility(View.VISIBLE);
				} else {
					emailT.setVisibility(View.GONE);
				}
				
				final EditText name = (EditText)cc.findViewById(R.id.name);
				if ( fields.has( "name" ) ) {
					name.setHint( fields.getJSONObject( "name" ).getString( "title" ) );
					name.setVisibility(View.VISIBLE);
				} else {
					name.setVisibility(View.GONE);
				}

				final EditText message = (EditText)cc.findViewById(R.id.message);
				message.setHint( fields.getJSONObject( "message" ).getString( "title" ) );

				Utils.setBack( type, R.drawable.white_panel_top );
				Utils.setBack( message, R.drawable.white_panel_bottom );
				
				final Button send = (Button)cc.findViewById(R.id.sendButton);
				send.setText( fields.getJSONObject( "submit" ).getString( "title" ) );
				send.setOnClickListener( new View.OnClickListener() {

					@Override
					public void onClick(View v) {
						// The text of Integer.MAX_VALUE marks that no category was chosen, and
						// sendMessage leaves the category out when it sees it.
						final String non = String.valueOf( Integer.MAX_VALUE );
						final Types selected = (Types)type.getFirstSelected(); 
						final String sType = selected != null ? selected.id : non;
						sendMessage( sType, emailT.getText().toString(), name.getText().toString(), message.getText().toString() );
					}
				});
			}
			contact.show();
			
		} catch ( Exception e ) {
			e.printStackTrace();
		}
	}
	
	void sendMessage( String type, String email, String name, String message ) {
		final ArrayList<NameValuePair> params = new ArrayList<NameValuePair>();
		// The message is always sent. Category is left out for the no-selection marker, and name
		// and email are left out when empty, so an empty form still posts one pair.
		if ( !type.equals( String.valueOf( Integer.MAX_VALUE ) ) ) {
			params.add( new BasicNameValuePair( "category", type ) );
		}
		params.add( new BasicNameValuePair( "message", message ) );
		if ( name.length() > 0 ) params.add( new BasicNameValuePair( "name", name ) );
		if ( email.length() > 0 ) params.add( new BasicNameValuePair( "email", email ) );
		// The progress bar shown here is hidden in both callbacks; an error shows nothing else to
		// the user.
		showProgressBar();
		getApi().sendPostAddToken( this.url, params, new RalnoRelAPI.ResponseJsonListener() {
			
			@Override
			public void onResponse(JSONObject api) {
				hideProgressBar();
				try {
					// optString returns an empty string for a missing key, so the dialog still
					// appears with whatever fields the reply has.
					final String msg = api.optString("status_messsage");
					final String title = api.optString("title");
					showMessage( title, msg );
				} catch (Exception e) {
					e.printStackTrace();
				}			
			}

			@Override
			public void onError(Response response) {
				hideProgressBar();			
			}
		} );
	}
	
	
	/**
	 * One category choice: toString returns the title so the adapter displays it, and id is the
	 * value that gets sent.
	 */
	static class Types {
		public final String title;
		public final String id;
		Types( String title, String id ) {
			this.title = title;
			this.id = id;
		}
		@Override
		public String toString() {
			return title;
		}
		
	}
	
	/**
	 * Each element of values must itself be an array holding a title and then an id. A non-array
	 * element throws, and a missing entry becomes an empty string.
	 */
	void initTypes( ComboBox spinner, JSONArray json ) throws Exception {
		ArrayList<Object> types = new ArrayList<>();
		int cnt = json.length();
		for ( int i = 0; i < cnt; ++i ) {
			final JSONArray item = json.getJSONArray( i );
			types.add( new Types( item.optString(0) , item.optString(1) ) );
		}
		spinner.setAdapter( new ToStringAdapter( getFontManager(), getActivity(), types ) );
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);

		// First load of the contacts; an error leaves the sections unfilled and shows no message.
		getApi().getContacts( new RalnoRelAPI.ResponseJsonListener() {
		
			@Override
			public void onResponse(JSONObject api) {
				createItems( api );
			}

			@Override
			public void onError(Response response) {
				
			}
		});
		
	}

	@Override
	public void onUserLoginChange(User user) {
		// Rebuilds the sections from a fresh contacts reply behind the progress bar, which is
		// hidden on both success and error.
		showProgressBar();
		getApi().getContacts( new RalnoRelAPI.ResponseJsonListener() {
			@Override
			public void onResponse(JSONObject api) {
				createItems( api );
				hideProgressBar();
			}

			@Override
			public void onError(Response response) {
				hideProgressBar();				
			}
		});
	}

	@Override
	public void onUserChanged(User user) {
		
	}

	/**
	 * Replaces the standard link handling for the welcome text so links can open inside the app.
	 * Only an ACTION_UP on a link is handled here; every other event goes to the standard
	 * implementation.
	 */
	public class CustomLinkMovementMethod extends LinkMovementMethod {
		private Context context;
		
		CustomLinkMovementMethod(Context context){
			this.context = context;
		}
		
		@Override
		public boolean onTouchEvent(TextView widget, Spannable buffer, MotionEvent event) {
			if( event.getAction() == MotionEvent.ACTION_UP ) {
	            int x = (int) event.getX();
	            int y = (int) event.getY();

	            // Touch coordinates become layout coordinates by removing the padding and adding
	            // the scroll: a tap at y 130 with 10 pixels of top padding and 40 pixels scrolled
	            // lands at layout y 160.
	            x -= widget.getTotalPaddingLeft();
	            y -= widget.getTotalPaddingTop();

	            x += widget.getScrollX();
	            y += widget.getScrollY();

	            Layout layout = widget.getLayout();
	            int line = layout.getLineForVertical(y);
	            int off = layout.getOffsetForHorizontal(line, x);
	            // Only the first URLSpan covering the touched character is used.
	            URLSpan[] list = buffer.getSpans(off, off, URLSpan.class);
	            if (list.length != 0) {
	            	String url = list[0].getURL();	            	
	            	
	            	final Main activity = ((Main) getActivity()); 
	            	// The link's in-app target is tried first. The browser is used only when there
	            	// is no activity or it declines, and only if some app can handle the URL.
	            	if (activity == null || !activity.gotoLink( url ) ) {				
						final Intent browser = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
						if ( browser.resolveActivity(getActivity().getPackageManager()) != null) {
							startActivity(browser);
						} 
	            	} 
	            	
	            	// The tap is consumed once a link is hit, even when neither the app nor a
	            	// browser opened it.
	            	return true;
	            }
	        }
			
			return super.onTouchEvent(widget, buffer, event);
		}	
	}
}
