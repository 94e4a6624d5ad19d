// Stands in for the host platform's DtxResponse: what a service gives back to the coordinator.
package kd.bos.kdtx.common.invoke;

public interface DtxResponse {
}
