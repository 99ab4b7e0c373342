/*
 * DataResponse specialised to Object, for replies whose data has no fixed type.
 */
package otv.zedtema.video.network.model;

public class ObjectDataResponse extends DataResponse<Object>
{
}
