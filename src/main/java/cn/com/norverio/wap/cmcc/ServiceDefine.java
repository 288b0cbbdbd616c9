/*
 * Holds a service value paired with a DNS domain string; both stay null until the two-argument
 * constructor or a setter fills them.
 */
package cn.com.norverio.wap.cmcc;

public class ServiceDefine {
	/**
	 * Package-private, so same-package code can read or change these fields directly.
	 */
	String service = null;
	String dnsdomain = null;
	public ServiceDefine(){
		
	}
	public ServiceDefine(String serv,String dnsdomain){
		this.service = serv;
		this.dnsdomain = dnsdomain;
	}
	public String getService() {
		return service;
	}
	public void setService(String service) {
		this.service = service;
	}
	public String getDnsdomain() {
		return dnsdomain;
	}
	public void setDnsdomain(String dnsdomain) {
		this.dnsdomain = dnsdomain;
	}
	
}
