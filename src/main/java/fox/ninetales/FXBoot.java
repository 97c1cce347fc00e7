package fox.ninetales;

/**
 * 프로그램 시작시 수행할 작업을 정의한다.
 */
public class FXBoot {

    /**
     * 부팅 과정에서 추가 작업을 수행한다.
     * <p>
     * 작업이 끝나면 결과에 상관없이 context의 done()을 호출한다.
     */
    public void start(FXInterface fxInterface, FXProgressContext context) {
        // Overrides must call done on every path, including failures, or boot never completes.
        context.done(FXProgressContext.Status.SUCCESS);
    }

    public void stop(FXInterface fxInterface) {
    }

}
