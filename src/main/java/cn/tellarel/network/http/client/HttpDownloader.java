package cn.tellarel.network.http.client;

/** The Downloader the segment proxy fetches segments with, over HTTP. */
public class HttpDownloader extends Downloader {
}
