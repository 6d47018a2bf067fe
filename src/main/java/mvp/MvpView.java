package mvp;

/**
 * Marker interface with no methods; it bounds the view type parameter of presenters.
 */
public interface MvpView {

}
