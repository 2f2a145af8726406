/*
 * Raw-typed AsyncTask root that the pin-pad transaction class extends for background work.
 */
package br.com.midenor.easypayment.transaction.base;

import android.os.AsyncTask;

public abstract class TransactionBase  extends AsyncTask {
}
