package it.ixroto.inbooki.data_structures;

import java.io.Serializable;
import java.util.Map;

/**
 * Pairs a request key with its result map. Serializing it also needs every value in the map to be
 * serializable.
 */
public class cache_market_sheet implements Serializable{
	private String md5Req;
	private Map<String,Object> result;

	public cache_market_sheet(String md5Req, Map<String, Object> result) {
		super();
		this.md5Req = md5Req;
		this.result = result;
	}

	/**
	 * @return the md5Req
	 */
	public String getMd5Req() {
		return md5Req;
	}

	/**
	 * @param md5Req the md5Req to set
	 */
	public void setMd5Req(String md5Req) {
		this.md5Req = md5Req;
	}

	/**
	 * @return the result
	 */
	public Map<String, Object> getResult() {
		return result;
	}

	/**
	 * @param result the result to set
	 */
	public void setResult(Map<String, Object> result) {
		this.result = result;
	}
	
	
	
}
