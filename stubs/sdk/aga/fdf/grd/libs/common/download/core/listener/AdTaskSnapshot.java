/* Stand-in for the aga.fdf.grd offer-wall SDK (outside SDK, not rebuilt): the holder of download snapshots (a type only; the stand-in keeps none). */
package aga.fdf.grd.libs.common.download.core.listener;

public interface AdTaskSnapshot {
}
