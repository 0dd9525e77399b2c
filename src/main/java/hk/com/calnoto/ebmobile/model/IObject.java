package hk.com.calnoto.ebmobile.model;

/**
 * IObject is an interface implemented by model/data classes
 */
public interface IObject {

    /**
     * Object identifier
     * @return String
     */
    String getId() ;

    /**
     * Implementations register themselves with the data manager under this id.
     */
    void setId(String id) ;
}
