/*
 * Listener with two callbacks: one receives a result string, the other signals dismissal.
 */
package in.dortarix.payments;

public interface PaymentCallback {

    public abstract void onResult(String result);

    public void onDismiss();

}
