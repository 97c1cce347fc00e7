package fox.ninetales;

/**
 * 모듈 전체에서 사용할 스태틱 정보를 저장
 *
 */
public class FXGlobal {

    /**
     * 로그 태그
     */
    public static final String TAG = "fox";

}
