// Stands in for the host platform's SdkInternal: marks members for the platform's internal use.
package kd.sdk.annotation;

public @interface SdkInternal {
}
