/*
 * Forwards each boolean result to the owner's handler as a message with what 1 and the Boolean as
 * obj.
 */
package app.sesame;

final class BooleanListenerAdapter implements BooleanListener {

    private Owner owner;

    BooleanListenerAdapter(Owner manager) {
        owner = manager;
    }

    /**
     * @see BooleanListener#onResult(boolean)
     */
    @Override
    public final void onResult(final boolean res) {
        owner.handler.sendMessage(owner.handler.obtainMessage(1, res));
    }
}
