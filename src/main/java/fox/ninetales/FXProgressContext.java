/*
 * Contract for reporting progress on one task: naming it, adding work, marking success, and ending
 * with a Status or cancelling. Each Status carries a fixed int code returned by value().
 */
package fox.ninetales;

public interface FXProgressContext
{
    enum Status
    {
        SUCCESS(0), SUCCESS_RESTART(1), FAIL(2), FAIL_RESTART(3);
        private final int val;
        private Status(int val)
        {
            this.val = val;
        }
        public int value()
        {
            return this.val;
        }
    }
    
    void setName(String name);

    void success();

    void work(double work);

    void done(Status status);

    void cancel();
}
