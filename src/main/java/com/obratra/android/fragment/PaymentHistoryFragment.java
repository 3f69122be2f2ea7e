package com.obratra.android.fragment;

import app.adapters.InvoiceAdapter;

import app.dialogs.ErrorDialog;

import app.data.ApiClient;

import callback.InvoiceClickListener;

import app.core.FingerprintGate;

import android.Manifest;
import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.Toast;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.obratra.android.R;
import com.obratra.android.io.Request.DataRequest;
import com.obratra.android.io.Response.DataResponse;
import com.obratra.android.objects.DeviceInfo;
import com.obratra.android.objects.Invoice;
import com.obratra.android.objects.PaymentHistoryData;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Calendar;

import androidx.core.content.FileProvider;

public class PaymentHistoryFragment extends Fragment implements RadioGroup.OnCheckedChangeListener, InvoiceClickListener
{
  private final int WRITE_EXTERNAL_PERMISSION_REQUEST = 187;

  private RecyclerView paymentHistoryTable = null;
  private byte[] dataBackup = null;
  private Invoice invoiceBackup = null;

  @Override
  public void onCheckedChanged (RadioGroup group, int buttonResourceID)
  {
    switch (buttonResourceID)
    {
      case R.id.fragment_payment_history_button_previous_previous:
        loadReceipts (0);
        break;
      case R.id.fragment_payment_history_button_previous:
        loadReceipts (2);
        break;
      case R.id.fragment_payment_history_button_current:
        loadReceipts (1);
        break;
      case R.id.fragment_payment_history_button_three_months:
        loadReceipts (3);
        break;
    }
  }

  @Override
  public View onCreateView (LayoutInflater layoutInflater, ViewGroup container, Bundle savedInstanceState)
  {
    View fragmentView = layoutInflater.inflate (R.layout.fragment_payment_history, null);

    //Set up the radio buttons
    RadioGroup radioGroup = (RadioGroup)fragmentView.findViewById (R.id.fragment_payment_history_tab_group);
    if (radioGroup != null)
    {
      radioGroup.setOnCheckedChangeListener (this);
    }

    // create the dates based on local timezone
    Calendar calendar = Calendar.getInstance ();
    //Set up the button text
    DateFormat monthFormat = new SimpleDateFormat ("MMM", DeviceInfo.getApplicationLocale (getContext ()));

    RadioButton currentMonth = (RadioButton)fragmentView.findViewById (R.id.fragment_payment_history_button_current);
    if (currentMonth != null)
      currentMonth.setText (monthFormat.format (calendar.getTime ()));

    calendar.add (Calendar.MONTH, -1);
    RadioButton lastMonth = (RadioButton)fragmentView.findViewById (R.id.fragment_payment_history_button_previous);
    if (lastMonth != null)
      lastMonth.setText (monthFormat.format (calendar.getTime ()));

    paymentHistoryTable = (RecyclerView)fragmentView.findViewById (R.id.fragment_payment_history_list);
    loadReceipts (0);
    return (fragmentView);
  }

  public boolean isStoragePermissionGranted ()
  {
    if (getContext ().checkSelfPermission (Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED)
    {
      return true;
    }
    else
    {
      // Show the permission request dialog
      requestPermissions (new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE }, WRITE_EXTERNAL_PERMISSION_REQUEST);
      return (false);
    }
  }

  @Override
  public void onRequestPermissionsResult (int requestCode, String permissions[], int[] grantResults)
  {
    super.onRequestPermissionsResult (requestCode, permissions, grantResults);
    if (requestCode == WRITE_EXTERNAL_PERMISSION_REQUEST)
      if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED))
      {
        //The user has given permission, so show the PDF
        if ((dataBackup != null) && (invoiceBackup != null))
          displayPDF (dataBackup, invoiceBackup);
      }
  }

  public void viewInvoice (final Invoice invoice)
  {
    //Request a data request to view an invoice, the response handler will display it
    DataRequest dataRequest = new DataRequest ();
    dataRequest.referenceID = invoice.invoiceID;
    dataRequest.referenceType = DataRequest.DATA_REQUEST_RECEIPT;
    String jsonRequest = dataRequest.toString ();
    ApiClient apiClient = new ApiClient ();
    apiClient.getAccountReceipt (getActivity (), jsonRequest, getActivity ().findViewById (R.id.fragment_container), new ApiClient.ApiCallback ()
    {
      @Override
      public void receivedResult (String jsonResponse, ApiClient.ApiResult responseType)
      {
        if (responseType == ApiClient.ApiResult.getAccountReceipt)
        {
          DataResponse dataResponse = DataResponse.fromJSONString (jsonResponse);
          switch (dataResponse.result)
          {
            case "SUCCESS":
              //Invoice received, display it.
              //Invoice is in the data Bytes
              displayPDF (dataResponse.dataBytes (), invoice);
              break;
            case "FAILED":
            case "ERROR":
              //Something went wrong
              Toast.makeText (getActivity (), dataResponse.resultDescription, Toast.LENGTH_SHORT).show ();
              break;
          }
        }
      }

      @Override
      public void errorHappened (String errorMessage, ApiClient.ApiResult responseType)
      {
        ErrorDialog.create (getContext (), getContext ().getString (R.string.fragment_payment_history_get_receipt_failed)).show ();
      }
    });
  }

  //A method to handle a click on a receipt row, will ask the user if they want to view the receipt and then
  //view the right receipt if they say yes
  @Override
  public void onInvoiceClicked (final Invoice invoice)
  {
    AlertDialog.Builder builder;
    builder = new AlertDialog.Builder (getActivity ());
    builder.setTitle (R.string.fragment_payment_history_view_receipt_title);
    builder.setMessage (R.string.fragment_payment_history_view_receipt_message);
    //Insert a NO button and make it do nothing
    builder.setNegativeButton (R.string.button_no, (dialogInterface, i) ->
    {/* nothing */});
    //Insert a YES button and make it call viewInvoice()
    builder.setPositiveButton (R.string.fragment_payment_history_view_receipt_yes, (dialogInterface, i) -> viewInvoice (invoice));
    builder.show ();
  }

  private void loadReceipts (final int forWhichTab)
  {
    PaymentHistoryData paymentHistoryData = new PaymentHistoryData ();
    paymentHistoryData.tabIndex = getTabName (forWhichTab);

    ApiClient apiClient = new ApiClient ();
    apiClient.getAccountReceipts (getActivity (), paymentHistoryData.toString (), ApiClient.findContentView (getActivity ()), new ApiClient.ApiCallback ()
    {
      @Override
      public void receivedResult (String jsonResponse, ApiClient.ApiResult responseType)
      {
        PaymentHistoryData dataResponse = PaymentHistoryData.fromJSONString (jsonResponse);

        switch (dataResponse.result)
        {
          case "SUCCESS":
          case "":
            if (paymentHistoryTable != null)
            {
              //Put the results into a RecyclerView
              LinearLayoutManager linearLayoutManager = new LinearLayoutManager (getActivity ());
              paymentHistoryTable.setLayoutManager (linearLayoutManager);
              paymentHistoryTable.setAdapter (new InvoiceAdapter (getActivity (), dataResponse.invoices, PaymentHistoryFragment.this));
            }
            break;

          case "AUTHENTICATION_FAILED":
            if (FingerprintGate.lockCallback != null)
              FingerprintGate.lockCallback.logout ();
            break;
          case "ERROR":
          case "FAILED":
            //Working, but the system cannot get receipts at the moment
            Toast.makeText (getActivity (), dataResponse.resultDescription, Toast.LENGTH_SHORT).show ();
            break;
        }
      }

      @Override
      public void errorHappened (String errorMessage, ApiClient.ApiResult responseType)
      {
        //Erm, have a dialog
        ErrorDialog.create (getContext (), getContext ().getString (R.string.fragment_payment_history_get_list_failed)).show ();
      }
    });
  }

  private int getTabIndex (final int tab)
  {
    switch (tab)
    {
      case 0:
        return (1);
      case 1:
        return (2);
      case 2:
        return (0);
      case 3:
      default:
        return (3);
    }
  }

  private int getTabName (final int tab)
  {
    switch (tab)
    {//Not the same switch as lines up with the passed in index but not resource ID
      case 0:
        return (2);
      case 1:
        return (0);
      case 2:
        return (1);
      case 3:
      default:
        return (3);
    }
  }

  private void displayPDF (byte[] data, Invoice invoice)
  {
    //Keep a backup of the PDF data and invoice
    dataBackup = data;
    invoiceBackup = invoice;
    try
    {
      //Set up a location to store the file - in the external memory (even if internal device memory so we don't have to ask for permission for each PDF)
      File invoiceDirectory = new File (getContext () .getExternalFilesDir ("ObraTra Receipts").toURI ());
      if (!invoiceDirectory.exists ())
        //If the folder doesn't exist, make it
        if (!invoiceDirectory.mkdirs ())
        {
          //If it still doesn't exist; the system is not accessible
          Toast.makeText (getActivity (), R.string.fragment_payment_history_receipt_filesystem_failed, Toast.LENGTH_SHORT).show ();
          return;
        }

      //Now make a file, name it the Invoice number that the merchant can see
      //It will be overwritten if the file already exists, but that is OK as content same
      File viewInvoiceFile = new File (invoiceDirectory, String.format ("%s.pdf", invoice.invoiceNumber));
      if (!viewInvoiceFile.exists ())
        if (!viewInvoiceFile.createNewFile ())
        {
          //If we can't create the file, raise an error
          Toast.makeText (getActivity (), R.string.fragment_payment_history_receipt_filesystem_failed, Toast.LENGTH_SHORT).show ();
          return;
        }

      //Set up a stream to put the data
      try (FileOutputStream outputStream = new FileOutputStream (viewInvoiceFile))
      {
        //Write the PDF bytes to the file
        outputStream.write (data);
      }
      //Set up a URI access for the created file
      Uri intentURI = FileProvider.getUriForFile (getActivity (), getActivity ().getPackageName () + ".InvoicePDFProvider", viewInvoiceFile);
      //Set up the viewing intent
      Intent intent = new Intent (Intent.ACTION_VIEW);
      intent.setDataAndType (intentURI, "application/pdf");
      //Permit URI access to another app
      intent.setFlags (Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_GRANT_READ_URI_PERMISSION);
      startActivity (intent);
    }
    catch (IOException e)
    {
      e.printStackTrace ();
      Toast.makeText (getActivity (), getString (R.string.fragment_payment_history_receipt_filesystem_failed), Toast.LENGTH_LONG).show ();
    }
    catch (ActivityNotFoundException ane)
    {
      Toast.makeText (getActivity (), getString (R.string.fragment_payment_history_receipt_filesystem_no_viewer), Toast.LENGTH_LONG).show ();
    }
    catch (Exception e)
    {
      Toast.makeText (getActivity (), getString (R.string.fragment_payment_history_receipt_filesystem_failed), Toast.LENGTH_LONG).show ();
    }
  }
}
