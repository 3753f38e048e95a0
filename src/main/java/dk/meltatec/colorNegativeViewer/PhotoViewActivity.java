/*
 * Shows the processed photo and gates the clean image, along with the share, delete and edit
 * buttons, on a watermark-removal in-app purchase. onCreate wires the views with the buttons
 * disabled and registers a local broadcast receiver. That receiver records the saved photo path
 * and enables the buttons. onCreate also starts the billing client, whose setup callback checks
 * existing purchases to grant or revoke the stored purchase flag in AppSettings.
 * onPurchasesUpdated handles new purchase results. Purchases that are already acknowledged, or
 * acknowledged here, end in onPurchaseCompleted. loadPhoto chooses the full filtered bitmap or
 * ImageSaver's preview bitmap from the purchased field, and runs again whenever ImageSaver reports
 * a change.
 */
package dk.meltatec.colorNegativeViewer;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.graphics.ColorMatrixColorFilter;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;
import android.widget.LinearLayout;

import androidx.appcompat.app.AppCompatActivity;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.android.billingclient.api.AcknowledgePurchaseParams;
import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingClientStateListener;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.PurchasesUpdatedListener;
import com.github.chrisbanes.photoview.PhotoView;

import dk.meltatec.colorNegativeViewer.utils.DialogHelper;
import dk.meltatec.colorNegativeViewer.utils.ImageSaver;
import dk.meltatec.colorNegativeViewer.utils.ImageActions;
import dk.meltatec.colorNegativeViewer.utils.LicenseKeys;
import dk.meltatec.colorNegativeViewer.utils.settings.AppSettings;

import java.util.Iterator;
import java.util.List;

public class PhotoViewActivity extends AppCompatActivity implements PurchasesUpdatedListener, ImageSaver.PhotoChangeListener
{
  private PhotoView photoView;
  /**
   * Copied from AppSettings in onResume and changed by the billing callbacks. It decides what
   * loadPhoto shows and whether the hint is visible.
   */
  private boolean purchased;
  private BillingClient billingClient;
  private View shareButton;
  private View deleteButton;
  private View editButton;
  /**
   * Null until the image-saved broadcast arrives, which is also the only place the buttons are
   * enabled.
   */
  private String photoPath;
  private LinearLayout watermarkHint;
  /**
   * Per instance, so the purchase prompt appears at most once for each activity instance.
   */
  private boolean hintShown;
  private BroadcastReceiver imageSavedReceiver;

  private void openEditor(View view)
  {
    ImageActions.editImage(this, this.photoPath);
  }

  /**
   * Only the first result's response code is read; code 0 leads to onPurchaseCompleted.
   */
  private void handleBillingResult(BillingResult billingResult, BillingResult acknowledgeBillingResult)
  {
    if (billingResult.getResponseCode() == 0) {
      onPurchaseCompleted();
    }
  }

  /**
   * Disabled buttons are drawn at half opacity and enabled ones fully opaque.
   */
  private void setButtonsEnabled(boolean enabled)
  {
    this.deleteButton.setEnabled(enabled);
    this.shareButton.setEnabled(enabled);
    this.editButton.setEnabled(enabled);
    if (enabled)
    {
      this.deleteButton.setAlpha(1.0F);
      this.shareButton.setAlpha(1.0F);
      this.editButton.setAlpha(1.0F);
    }
    else
    {
      this.deleteButton.setAlpha(0.5F);
      this.shareButton.setAlpha(0.5F);
      this.editButton.setAlpha(0.5F);
    }
  }

  private void shareImage(View view)
  {
    ImageActions.shareImage(this, this.photoPath);
  }

  private void deleteImage(View view)
  {
    ImageActions.deleteImage(this.photoPath);
    finish();
  }

  private void openPurchase(View view)
  {
    Bundle params = new Bundle();
    params.putString("PURCHASE_OPENED_FROM", "photo_view");
    AnalyticsTracker.getInstance().logEventWithParams("PURCHASE_SCREEN_STARTED", params);
    startActivity(new Intent(this, PurchaseActivity.class));
  }

  private void loadPhoto()
  {
    Bitmap previewBitmap = ImageSaver.getInstance().getPreviewBitmap();
    // The full bitmap with the colour filter is shown when purchased or when no preview exists.
    // Otherwise the preview bitmap is shown unfiltered.
    if ((this.purchased) || (previewBitmap == null))
    {
      ImageSaver.showBitmap(ImageSaver.getInstance().getCurrentBitmap(), this.photoView);
      this.photoView.setColorFilter(new ColorMatrixColorFilter(ImageSaver.getInstance().getColorMatrix()));
    }
    else
    {
      ImageSaver.showBitmap(previewBitmap, this.photoView);
      this.photoView.setColorFilter(null);
    }
  }

  private void updateWatermarkHint()
  {
    if (this.purchased) {
      this.watermarkHint.setVisibility(View.GONE);
    } else {
      this.watermarkHint.setVisibility(View.VISIBLE);
    }
  }

  private void registerImageSavedReceiver()
  {
    // The action string must match the one used by whatever sends the save broadcast.
    IntentFilter filter = new IntentFilter("dk.meltatec.colorNegativeViewer.BROADCAST_IMAGE_SAVED");
    this.imageSavedReceiver = new ImageSavedReceiver();
    LocalBroadcastManager.getInstance(this).registerReceiver(this.imageSavedReceiver, filter);
  }

  private void onPurchaseCompleted()
  {
    this.purchased = true;
    AppSettings.getInstance().setWatermarkRemoved(true);
    // The buttons stay disabled after a purchase until ImageSavedReceiver sees the next save
    // broadcast.
    setButtonsEnabled(false);
    ImageSaver.getInstance().commitEdits();
    AnalyticsTracker.getInstance().logEvent("IAB_PURCHASE_COMPLETED");
    loadPhoto();
    updateWatermarkHint();
  }

  private void setupBillingClient()
  {
    // The activity is the purchases-updated listener, so results of purchase flows arrive in
    // onPurchasesUpdated.
    this.billingClient = BillingClient.newBuilder(this).enablePendingPurchases().setListener(this).build();
    queryPurchases();
  }

  private void queryPurchases()
  {
    this.billingClient.startConnection(new BillingClientStateListener()
    {
      // This shadows the outer method inside the listener; it checks the same code the same way.
      private void handleBillingResult(BillingResult paramBillingResult, BillingResult paramBillingResult2)
      {
        if (paramBillingResult.getResponseCode() == 0) {
          PhotoViewActivity.this.onPurchaseCompleted();
        }
      }

      // Reconnects while the purchase is not yet known
      @Override
      public void onBillingServiceDisconnected()
      {
        // Each disconnect starts a new connection, but only while the purchase is not known.
        if (!PhotoViewActivity.this.purchased) {
          PhotoViewActivity.this.queryPurchases();
        }
        PhotoViewActivity.this.updateWatermarkHint();
      }

      @Override
      public void onBillingSetupFinished(BillingResult billingResult)
      {
        if (billingResult.getResponseCode() == 0)
        {
          Purchase.PurchasesResult purchasesResult = PhotoViewActivity.this.billingClient.queryPurchases("inapp");
          if ((purchasesResult != null) && (purchasesResult.getPurchasesList() != null) && (!purchasesResult.getPurchasesList().isEmpty()))
          {
            Iterator localIterator = purchasesResult.getPurchasesList().iterator();
            while (localIterator.hasNext())
            {
              Purchase purchase = (Purchase)localIterator.next();
              // Purchases failing LicenseKeys.verifyPurchase are only logged and never change the
              // stored flag.
              if (LicenseKeys.verifyPurchase(purchase))
              {
                int state = purchase.getPurchaseState();
                if (purchase.getSku().equals("remove_watermark"))
                {
                  // A grant happens only when the flag is not yet set and the state is 1. An
                  // unacknowledged purchase is acknowledged first and granted in that callback.
                  if ((!AppSettings.getInstance().isWatermarkRemoved()) && (state == 1))
                  {
                    if (!purchase.isAcknowledged())
                    {
                      AcknowledgePurchaseParams params = AcknowledgePurchaseParams.newBuilder().setPurchaseToken(purchase.getPurchaseToken()).build();
                      PhotoViewActivity.this.billingClient.acknowledgePurchase(params, (BillingResult billingResult2)-> handleBillingResult(billingResult, billingResult2));
                    }
                    else
                    {
                      onPurchaseCompleted();
                    }
                  }
                  // A watermark purchase in any state other than 1 revokes a stored grant.
                  if ((AppSettings.getInstance().isWatermarkRemoved()) && (state != 1))
                  {
                    AppSettings.getInstance().setWatermarkRemoved(false);
                    PhotoViewActivity.this.purchased = false;
                    PhotoViewActivity.this.setButtonsEnabled(false);
                    ImageSaver.getInstance().commitEdits();
                    PhotoViewActivity.this.loadPhoto();
                  }
                }
              }
              else
              {
                new Bundle().putString("IAB_ORIGINAL_JSON", purchase.getOriginalJson());
                AnalyticsTracker.getInstance().logEvent("INVALID_PURCHASE");
              }
            }
          }
          else
          {
            // No purchases: revoke a previously stored purchase
            if (AppSettings.getInstance().isWatermarkRemoved())
            {
              AppSettings.getInstance().setWatermarkRemoved(false);
              PhotoViewActivity.this.purchased = false;
              PhotoViewActivity.this.setButtonsEnabled(false);
              ImageSaver.getInstance().commitEdits();
              PhotoViewActivity.this.loadPhoto();
              updateWatermarkHint();
            }
            return;
          }
        }
        // Reached after a failed setup or after the purchase loop; the empty-list branch returns
        // before this point and updates the hint itself.
        PhotoViewActivity.this.updateWatermarkHint();
      }
    });
  }

  private void initViews()
  {
    this.photoView = findViewById(R.id.photo_view);

    this.deleteButton = findViewById(R.id.deleteImageButton);
    this.shareButton = findViewById(R.id.shareImageButton);
    this.editButton = findViewById(R.id.editImageButton);

    this.watermarkHint = findViewById(R.id.watermark_hint_container);
    this.watermarkHint.setOnClickListener(this::openPurchase);

    // The buttons start disabled and wait for the save broadcast.
    setButtonsEnabled(false);
    this.deleteButton.setOnClickListener(this::deleteImage);
    this.shareButton.setOnClickListener(this::shareImage);
    this.editButton.setOnClickListener(this::openEditor);
  }

  @Override
  public void onPurchasesUpdated(BillingResult billingResult, List<Purchase> list)
  {
    if ((billingResult.getResponseCode() == 0) && (list != null))
    {
      Iterator iterator = list.iterator();
      while (iterator.hasNext())
      {
        Purchase purchase = (Purchase)iterator.next();
        if (LicenseKeys.verifyPurchase(purchase))
        {
          // States 0 and 2 are skipped here, so state 1 is the only one acted upon.
          if ((purchase.getPurchaseState() != 2) && (purchase.getPurchaseState() != 0) &&
              (purchase.getSku().equals("remove_watermark")))
          {
            int purchaseState = purchase.getPurchaseState();
            if (purchaseState == 1)
            {
              if (!purchase.isAcknowledged())
              {
                AcknowledgePurchaseParams params = AcknowledgePurchaseParams.newBuilder().setPurchaseToken(purchase.getPurchaseToken()).build();
                billingClient.acknowledgePurchase(params, (BillingResult billingResult2)->handleBillingResult(billingResult, billingResult2));
              }
              else
              {
                onPurchaseCompleted();
              }
            }
          }
        }
        else
        {
          new Bundle().putString("IAB_ORIGINAL_JSON", purchase.getOriginalJson());
          AnalyticsTracker.getInstance().logEvent("INVALID_PURCHASE");
        }
      }
    }
    else if (billingResult.getResponseCode() != 1)
    {
      DialogHelper.showErrorDialog(this, R.string.billing_try_again_title, R.string.billing_try_again_description);
    }
  }

  @Override
  public void onPhotoChanged() {
    // Change events may arrive off the UI thread, and loadPhoto touches views.
    runOnUiThread(this::loadPhoto);
  }

  @Override
  protected void onCreate(Bundle savedInstanceState)
  {
    super.onCreate(savedInstanceState);
    setContentView(R.layout.activity_photo_view);
    // Counted in onCreate and read in onResume for the purchase prompt.
    AppSettings.getInstance().incrementOpenCount();
    getSupportActionBar().setDisplayHomeAsUpEnabled(true);
    initViews();

    registerImageSavedReceiver();

    setupBillingClient();
    // The listener is removed in onPause and added back in onResume, so changes reach loadPhoto
    // only while the screen is resumed.
    ImageSaver.getInstance().addChangeListener(this);
  }

  @Override
  public boolean onOptionsItemSelected(MenuItem item)
  {
    if (item.getItemId() == android.R.id.home)
    {
      finish();
      return true;
    }
    return super.onOptionsItemSelected(item);
  }

  @Override
  protected void onPause()
  {
    super.onPause();
    ImageSaver.getInstance().removeChangeListener(this);
  }

  @Override
  protected void onDestroy()
  {
    super.onDestroy();
    // The receiver lives from onCreate to onDestroy, unlike the change listener.
    LocalBroadcastManager.getInstance(this).unregisterReceiver(this.imageSavedReceiver);
  }

  private class ImageSavedReceiver extends BroadcastReceiver
  {
    private ImageSavedReceiver() {}

    @Override
    public void onReceive(Context context, Intent intent)
    {
      // The path is taken from ImageSaver when the broadcast arrives; the intent's contents are
      // not read.
      PhotoViewActivity.this.photoPath = ImageSaver.getInstance().getPhotoPath();
      PhotoViewActivity.this.setButtonsEnabled(true);
    }
  }

  @Override
  protected void onResume()
  {
    super.onResume();
    ImageSaver.getInstance().addChangeListener(this);
    // Re-read on every resume, so a purchase made in PurchaseActivity shows on return.
    this.purchased = AppSettings.getInstance().isWatermarkRemoved();

    updateWatermarkHint();

    loadPhoto();
    int numberOfOpens = AppSettings.getInstance().getOpenCount();
    // Suggest purchasing once at certain open counts
    if ((!this.hintShown) && (!this.purchased) && ((numberOfOpens == 10) || (numberOfOpens == 20) || (numberOfOpens == 50) || (numberOfOpens == 100))) {
      DialogHelper.showConsiderPurchasingDialog(this);
      this.hintShown = true;
    }
  }
}
