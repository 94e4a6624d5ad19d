// Stands in for the host platform's CommonDtxResponse: the plain response, with one result.
package kd.bos.kdtx.common.invoke;

import java.util.Objects;

public class CommonDtxResponse implements DtxResponse {
	private final String result;

	public CommonDtxResponse(String result) {
		this.result = result;
	}

	public String getResult() {
		return result;
	}

	@Override
	public boolean equals(Object other) {
		return other instanceof CommonDtxResponse && Objects.equals(result, ((CommonDtxResponse) other).result);
	}

	@Override
	public int hashCode() {
		return Objects.hashCode(result);
	}

	@Override
	public String toString() {
		return "CommonDtxResponse{result=" + result + "}";
	}
}
