/*
 * Lets the user set up to three emergency contact pairs, each an email and a mobile number, and
 * hands them to the host activity. onCreateView binds the six fields and six buttons. It then
 * fills the fields from the last row of the SOS content provider through showIfContactsExists and
 * locks any pair whose stored mobile is non-empty until that pair's edit button is pressed. The
 * browse buttons launch the system contact picker with request codes 1 to 3, and onActivityResult
 * copies the chosen contact's first phone and first email into the matching pair. The add button
 * validates only the first pair and, if it passes, calls the OnListInteractionListener captured in
 * onAttach.
 */
package com.valnovik.fragment;

import android.app.Activity;
import android.app.Fragment;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.provider.ContactsContract;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;

import com.valnovik.R;
import com.zalneren.sos.SosTable;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class SosAddFragment extends Fragment implements View.OnClickListener {
    /**
     * Request codes passed to startActivityForResult; onActivityResult compares against them to
     * route a picked contact into pair 1, 2 or 3.
     */
    static final int PICK_CONTACT_REQUEST1 = 1;
    static final int PICK_CONTACT_REQUEST2 = 2;
    static final int PICK_CONTACT_REQUEST3 = 3;

    /**
     * Host activity, set in onAttach by a cast; addToSosContact calls it, so it must be set before
     * the add button is used.
     */
    private OnListInteractionListener mListener;
    private EditText mSosEmailView;
    private EditText mSosMobileView;
    private EditText mSosEmailView2;
    private EditText mSosMobileView2;
    private EditText mSosEmailView3;
    private EditText mSosMobileView3;
    private Button sosBrowse1, sosBrowse2, sosBrowse3, sosEdit1, sosEdit2, sosEdit3;

    private static final String EMAIL_PATTERN = "^[_A-Za-z0-9-\\+]+(\\.[_A-Za-z0-9-]+)*@[A-Za-z0-9-]+(\\.[A-Za-z0-9]+)*(\\.[A-Za-z]{2,})$";

    public SosAddFragment() {
        // Required empty public constructor
    }


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View mView = inflater.inflate(R.layout.fragment_sosadd, container, false);
        // Views are looked up before showIfContactsExists runs, since that method writes into and
        // disables these fields.
        mSosEmailView = (EditText) mView.findViewById(R.id.sos_email1);
        mSosMobileView = (EditText) mView.findViewById(R.id.sos_phone1);
        mSosEmailView2 = (EditText) mView.findViewById(R.id.sos_email2);
        mSosMobileView2 = (EditText) mView.findViewById(R.id.sos_phone2);
        mSosEmailView3 = (EditText) mView.findViewById(R.id.sos_email3);
        mSosMobileView3 = (EditText) mView.findViewById(R.id.sos_phone3);
        sosBrowse1 = (Button) mView.findViewById(R.id.sos_browse1);
        sosBrowse2 = (Button) mView.findViewById(R.id.sos_browse2);
        sosBrowse3 = (Button) mView.findViewById(R.id.sos_browse3);
        sosEdit1 = (Button) mView.findViewById(R.id.sos_edit1);
        sosEdit2 = (Button) mView.findViewById(R.id.sos_edit2);
        sosEdit3 = (Button) mView.findViewById(R.id.sos_edit3);
        sosBrowse1.setOnClickListener(this);
        sosBrowse2.setOnClickListener(this);
        sosBrowse3.setOnClickListener(this);
        sosEdit1.setOnClickListener(this);
        sosEdit2.setOnClickListener(this);
        sosEdit3.setOnClickListener(this);


        // Needs getActivity() for its ContentResolver, which is available here because
        // onCreateView follows onAttach.
        showIfContactsExists();

        mView.findViewById(R.id.sos_add).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                addToSosContact();
            }
        });
        return mView;
    }

    /**
     * Checks the first email and mobile and either marks errors or forwards all six values; the
     * second and third pairs are forwarded as typed, possibly empty, with no check.
     */
    private void addToSosContact() {
        // Read the entered values.
        String email = mSosEmailView.getText().toString();
        String email2 = mSosEmailView2.getText().toString();
        String email3 = mSosEmailView3.getText().toString();
        String mobile = mSosMobileView.getText().toString();
        String mobile2 = mSosMobileView2.getText().toString();
        String mobile3 = mSosMobileView3.getText().toString();

        // Every branch that sets cancel also sets focusView, so focusView is non-null whenever
        // cancel is true; when both fields fail, the mobile field is checked last and gets focus.
        boolean cancel = false;
        View focusView = null;

        // Check for a valid email address.
        if (TextUtils.isEmpty(email)) {
            mSosEmailView.setError(getString(R.string.error_field_required));
            focusView = mSosEmailView;
            cancel = true;
        } else if (!validateEmail(email)) {
            mSosEmailView.setError(getString(R.string.error_invalid_email));
            focusView = mSosEmailView;
            cancel = true;
        }

        // An empty field gets the required error rather than the format error, because
        // isPhoneValid is reached only for non-empty text.
        if (TextUtils.isEmpty(mobile)) {
            mSosMobileView.setError(getString(R.string.error_field_required));
            focusView = mSosMobileView;
            cancel = true;
        } else if (!isPhoneValid(mobile)) {
            mSosMobileView.setError(getString(R.string.error_invalid_phone));
            focusView = mSosMobileView;
            cancel = true;
        }


        if (cancel) {
            // There was an error; focus the form field with an error.
            focusView.requestFocus();
        } else {
            // Hide the keyboard and pass the contacts to the listener.

            mSosMobileView.requestFocus();
            // The keyboard is hidden through the mobile field's window token; any view in the same
            // window would serve.
            InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
            imm.hideSoftInputFromWindow(mSosMobileView.getWindowToken(), 0);
            // The listener receives the values in the order email, mobile for contacts 1, 2 and 3.
            mListener.onListInteraction(email, mobile, email2, mobile2, email3, mobile3);
        }
    }

    public boolean validateEmail(String emailId) {
        // The pattern is compiled on each call; because EMAIL_PATTERN is anchored at both ends,
        // find() here acts as a full match.
        Pattern emailPattern = Pattern.compile(EMAIL_PATTERN);
        Matcher matcher = emailPattern.matcher(emailId);
        return matcher.find();
    }

    private boolean isPhoneValid(String phone) {
        // find() looks for ten consecutive digits anywhere in the text, so "9876543210" and "+91
        // 9876543210" both pass, while "98765 43210" fails because the space splits the run.
        Pattern mobNO = Pattern.compile("\\d{10}");
        Matcher matcher = mobNO.matcher(phone);
        return matcher.find();
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // Enables onCreateOptionsMenu so the add action can be hidden while this screen shows.
        setHasOptionsMenu(true);
        // Hide Keyboard
        InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
        // getView() is non-null here because onActivityCreated follows onCreateView, which
        // returned the inflated view.
        imm.hideSoftInputFromWindow(getView().getWindowToken(), 0);

    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        try {
            // The cast is the only check that the host implements OnListInteractionListener; a
            // host that does not fails at attach time instead of on the first add.
            mListener = (OnListInteractionListener) activity;
        } catch (ClassCastException e) {
            throw new ClassCastException(activity.toString() + " must implement OnFragmentInteractionListener");
        }
    }

    /**
     * Empties only the first pair's text; its enabled state and the other two pairs are left as
     * they are.
     */
    public void clearFirstContact() {
        mSosEmailView.setText("");
        mSosMobileView.setText("");
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
        // Requires the host's menu to contain action_add, since findItem returns null when the
        // item is absent.
        MenuItem menuItem = menu.findItem(R.id.action_add);
        menuItem.setVisible(false);
    }

    /**
     * Implemented by the host activity; receives all six raw field values in one call.
     */
    public interface OnListInteractionListener {
        void onListInteraction(String email, String mobile, String email2, String mobile2, String email3, String mobile3);
    }

    @Override
    public void onClick(View view) {
        // The edit cases only re-enable a pair that showIfContactsExists locked; nothing in this
        // class disables a pair again.
        switch (view.getId()) {
            case R.id.sos_browse1:
                pickContact(PICK_CONTACT_REQUEST1);
                break;
            case R.id.sos_browse2:
                pickContact(PICK_CONTACT_REQUEST2);
                break;
            case R.id.sos_browse3:
                pickContact(PICK_CONTACT_REQUEST3);
                break;
            case R.id.sos_edit1:
                mSosEmailView.setEnabled(true);
                mSosMobileView.setEnabled(true);
                break;
            case R.id.sos_edit2:
                mSosEmailView2.setEnabled(true);
                mSosMobileView2.setEnabled(true);
                break;
            case R.id.sos_edit3:
                mSosEmailView3.setEnabled(true);
                mSosMobileView3.setEnabled(true);
                break;
        }
    }

    /**
     * Reads the six columns from the SOS table's content URI and fills all six fields from the
     * last row returned. When the cursor is null or empty, the fields keep their current text and
     * stay enabled.
     */
    public void showIfContactsExists() {
        ContentResolver cr = getActivity().getContentResolver();
        String[] SOS_PROJECTION = new String[]{"mobile", "mobile2", "mobile3",
                "email", "email2", "email3"};
        Cursor cur = cr.query(SosTable.CONTENT_URI, SOS_PROJECTION, null, null, null);


        String sMobileNumberRef1, sMobileNumberRef2, sMobileNumberRef3, sEmailRef1, sEmailRef2, sEmailRef3;

        if (cur != null && cur.getCount() > 0) {
            // Only the last row is used; with several rows, every earlier one is ignored.
            cur.moveToLast();

            // TextUtils.isEmpty treats null as empty, so a null column becomes "" and setText
            // always receives a string.
            sMobileNumberRef1 = TextUtils.isEmpty(cur.getString(cur.getColumnIndex("mobile"))) ? "" : cur.getString(cur.getColumnIndex("mobile"));
            sMobileNumberRef2 = TextUtils.isEmpty(cur.getString(cur.getColumnIndex("mobile2"))) ? "" : cur.getString(cur.getColumnIndex("mobile2"));
            sMobileNumberRef3 = TextUtils.isEmpty(cur.getString(cur.getColumnIndex("mobile3"))) ? "" : cur.getString(cur.getColumnIndex("mobile3"));
            sEmailRef1 = TextUtils.isEmpty(cur.getString(cur.getColumnIndex("email"))) ? "" : cur.getString(cur.getColumnIndex("email"));
            sEmailRef2 = TextUtils.isEmpty(cur.getString(cur.getColumnIndex("email2"))) ? "" : cur.getString(cur.getColumnIndex("email2"));
            sEmailRef3 = TextUtils.isEmpty(cur.getString(cur.getColumnIndex("email3"))) ? "" : cur.getString(cur.getColumnIndex("email3"));
            mSosMobileView.setText(sMobileNumberRef1);
            mSosMobileView2.setText(sMobileNumberRef2);
            mSosMobileView3.setText(sMobileNumberRef3);
            mSosEmailView.setText(sEmailRef1);
            mSosEmailView2.setText(sEmailRef2);
            mSosEmailView3.setText(sEmailRef3);
            // Locking depends on the mobile alone: a pair with a stored email but an empty mobile
            // stays editable.
            if (!TextUtils.isEmpty(sMobileNumberRef1)) {
                mSosEmailView.setEnabled(false);
                mSosMobileView.setEnabled(false);
            }
            if (!TextUtils.isEmpty(sMobileNumberRef2)) {
                mSosEmailView2.setEnabled(false);
                mSosMobileView2.setEnabled(false);
            }
            if (!TextUtils.isEmpty(sMobileNumberRef3)) {
                mSosEmailView3.setEnabled(false);
                mSosMobileView3.setEnabled(false);
            }
        }
    }

    private void pickContact(int requestCode) {
        // ACTION_PICK on the Contacts URI opens the system picker; the chosen contact URI returns
        // to onActivityResult with the same request code.
        Intent pickContactIntent = new Intent(Intent.ACTION_PICK,
                ContactsContract.Contacts.CONTENT_URI);
        startActivityForResult(pickContactIntent, requestCode);
    }

    /**
     * The three branches differ only in which pair they write. For a chosen contact, each branch
     * reads the contact row for its _ID, takes the first phone row only when HAS_PHONE_NUMBER is
     * "1", and then takes the first email row. A result other than RESULT_OK leaves the fields
     * unchanged.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        String id;
        if (requestCode == PICK_CONTACT_REQUEST1) {
            if (resultCode == Activity.RESULT_OK) {
                // Get the URI that points to the selected contact
                Uri contactUri = data.getData();
                Cursor cursor = getActivity().getContentResolver().query(contactUri, null, null, null, null);
                // The picked URI points at a single contact, so the first row is that contact.
                cursor.moveToFirst();

                id = cursor.getString(cursor.getColumnIndexOrThrow(ContactsContract.Contacts._ID));

                if (cursor.getString(cursor.getColumnIndex(ContactsContract.Contacts.HAS_PHONE_NUMBER)).
                        equalsIgnoreCase("1")) {
                    // Only the first matching phone row is read, so a contact with several numbers
                    // yields whichever one the provider returns first.
                    Cursor phones = getActivity().getContentResolver().query
                            (ContactsContract.CommonDataKinds.Phone.CONTENT_URI, null,
                                    ContactsContract.CommonDataKinds.Phone.CONTACT_ID + " = " + id, null, null);
                    phones.moveToFirst();
                    String number = phones.getString(phones.getColumnIndex(ContactsContract.CommonDataKinds.Phone.NUMBER));
                    // setText works on a disabled field too, so picking a contact overwrites a
                    // locked pair without pressing its edit button.
                    mSosMobileView.setText(number);
                }

                Cursor email_cur = getActivity().getContentResolver().query(ContactsContract.CommonDataKinds.Email.CONTENT_URI, null,
                        ContactsContract.CommonDataKinds.Email.CONTACT_ID + " = " + id, null, null);
                email_cur.moveToFirst();

                // With no email rows, moveToFirst leaves the cursor before the first row and
                // getString throws, so the catch clears the field instead.
                try {
                    String email = email_cur.getString(email_cur.getColumnIndex(ContactsContract.CommonDataKinds.Email.DATA));
                    mSosEmailView.setText(email);
                } catch (Exception e) {
                    mSosEmailView.setText("");
                }
            }
        } else if (requestCode == PICK_CONTACT_REQUEST2) {
            // Same steps as request 1, writing into the second pair.
            if (resultCode == Activity.RESULT_OK) {
                // Get the URI that points to the selected contact
                Uri contactUri = data.getData();
                Cursor cursor = getActivity().getContentResolver().query(contactUri, null, null, null, null);
                cursor.moveToFirst();

                id = cursor.getString(cursor.getColumnIndexOrThrow(ContactsContract.Contacts._ID));

                if (cursor.getString(cursor.getColumnIndex(ContactsContract.Contacts.HAS_PHONE_NUMBER)).
                        equalsIgnoreCase("1")) {
                    Cursor phones = getActivity().getContentResolver().query
                            (ContactsContract.CommonDataKinds.Phone.CONTENT_URI, null,
                                    ContactsContract.CommonDataKinds.Phone.CONTACT_ID + " = " + id, null, null);
                    phones.moveToFirst();
                    String number = phones.getString(phones.getColumnIndex(ContactsContract.CommonDataKinds.Phone.NUMBER));
                    mSosMobileView2.setText(number);
                }

                Cursor email_cur = getActivity().getContentResolver().query(ContactsContract.CommonDataKinds.Email.CONTENT_URI, null,
                        ContactsContract.CommonDataKinds.Email.CONTACT_ID + " = " + id, null, null);
                email_cur.moveToFirst();

                try {
                    String email = email_cur.getString(email_cur.getColumnIndex(ContactsContract.CommonDataKinds.Email.DATA));
                    mSosEmailView2.setText(email);
                } catch (Exception e) {
                    mSosEmailView2.setText("");
                }
            }
        } else if (requestCode == PICK_CONTACT_REQUEST3) {
            // Same steps as request 1, writing into the third pair.
            if (resultCode == Activity.RESULT_OK) {
                // Get the URI that points to the selected contact
                Uri contactUri = data.getData();
                Cursor cursor = getActivity().getContentResolver().query(contactUri, null, null, null, null);
                cursor.moveToFirst();

                id = cursor.getString(cursor.getColumnIndexOrThrow(ContactsContract.Contacts._ID));

                if (cursor.getString(cursor.getColumnIndex(ContactsContract.Contacts.HAS_PHONE_NUMBER)).
                        equalsIgnoreCase("1")) {
                    Cursor phones = getActivity().getContentResolver().query
                            (ContactsContract.CommonDataKinds.Phone.CONTENT_URI, null,
                                    ContactsContract.CommonDataKinds.Phone.CONTACT_ID + " = " + id, null, null);
                    phones.moveToFirst();
                    String number = phones.getString(phones.getColumnIndex(ContactsContract.CommonDataKinds.Phone.NUMBER));
                    mSosMobileView3.setText(number);
                }

                Cursor email_cur = getActivity().getContentResolver().query(ContactsContract.CommonDataKinds.Email.CONTENT_URI, null,
                        ContactsContract.CommonDataKinds.Email.CONTACT_ID + " = " + id, null, null);
                email_cur.moveToFirst();

                try {
                    String email = email_cur.getString(email_cur.getColumnIndex(ContactsContract.CommonDataKinds.Email.DATA));
                    mSosEmailView3.setText(email);
                } catch (Exception e) {
                    mSosEmailView3.setText("");
                }

            }
        }
    }
}
