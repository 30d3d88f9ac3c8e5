/*
 * Receives each DDHttpConnection outcome, tagged with the caller's classid and id.
 */
package com.dratetec.poolninjafree;

public interface DDHttpResponse
{
	public void didComplete(int classid, int id, byte[] data, int len);
	public void didError(int classid, int id);
}
