/*
 * Holds the field names used as keys in image and batch messages. It also holds the values those
 * fields and the reply messages carry: operation types ADD, UPD and DEL, source types, image
 * types, status codes from S00 to E03, and count keys C01 to C99. Callers compare message content
 * against these strings, so changing a value changes what every reader and writer of the messages
 * expects.
 */
package cn.net.dorrifen.image.client.util;

/**
 * 接收报文关键字
 */
public class MsgConstant
{
	/** 影像返回、发送信息 */
	public static String IMAGE = "image";

	/** 影像类型编号 */
	public static String ICLSID = "iclsId";
	
	/** 银行号 */
	public static String BANKNO = "bankNo";
	
	/** 柜员号 */
	public static String TELLERNO = "tellerNo";
	
	/** 原ip */
	public static String SOURCEIP = "sourceIp";
	
	/** 批次号 */
	public static String BATCHNO = "batchNo";
	
	/** 节点号 */
	public static String NODENO = "nodeNo";
	
	/** 原始类型 */
	public static String SOURCETYPE = "sourceType";
	
	/** 创建时间 */
	public static String CREATETIME = "createTime";
	
	/** 最后修改时间 */
	public static String LASTMODTIME = "lastModTime";

	/** 状态 */
	public static String STATE = "state";
	
	/**
	 * Values for the field named by STATE, with 1 for ONLINE and 0 for LOGICDEL. The same strings
	 * 1 and 0 also serve as sync states, source types and image types, so a bare value only has
	 * meaning together with the key it was read under.
	 */
	public static String ONLINE = "1";
	
	public static String LOGICDEL = "0";
	
	/** 同步状态 */
	public static String SYNCSTATE = "syncState";
	
	/**
	 * Values for the field named by SYNCSTATE: 0 not yet synced, 1 synced, 2 sync error.
	 */
	public static String NOSYNCED = "0";
	
	public static String SYNCED = "1";
	
	/**
	 * The only value of the three sync states that is outside the 0 and 1 pair, so code that
	 * treats this field as a flag would miss it.
	 */
	public static String SYNCERROR = "2";
	
	/** 同步类型 */
	public static String SYNCTYPE = "syncType";
	
	/** 同步时间 */
	public static String SYNCTIME = "syncTime";
	
	/** 同步周期 */
	public static String SYNCTOTALTIME = "syncTotalTime";
	
	/** 图片数量 */
	public static String IMGAMOUNT = "imgAmount";

	/** 上传服务器号 */
	public static String SERIALNUMBER = "serialNumber";

	/** 备用信息1 */
	public static String SPAREONE = "spareOne";

	/** 批次配置 metaName */
	public static String METANAME = "metaName";

	/** 批次配置 metaAlias */
	public static String METAALIAS = "metaAlias";
	
	/** 批次配置 metaValue */
	public static String METAVALUE = "metaValue";

	/** 图片编号 */
	public static String IMGNO = "imgNo";
	
	/** 操作类型 */
	public static String OPERTYPE = "operType";
	
	/** 版本号 */
	public static String VERSION = "version";

	/** 图片名字 */
	public static String IMGNAME = "imgName";
	
	/** 图片描述 */
	public static String IMGMEMI = "imgMemi";
	
	/** 图片大小 */
	public static String IMGSIZE = "imgSize";

	/** 影像MD5码 */
	public static String IMGMD5 = "imgMd5";
	
	/** 影像存放路径 */
	public static String IMGPATH = "imgPath";

	/** 图片文件序号 */
	public static String IMGSEQUENCE = "imgSequence";
	
	/** 是否正面 */
	public static String FRONTFLAG = "frontFlag";

	/** 是否需要附笺信息 */
	public static String AFIXXFLAG = "afixxFlag";
	
	/** 影像备用信息1 */
	public static String SPARESONE = "sparesOne";

	/** 压缩标记位 */
	public static String ZIPFLAG = "ZIP_IMG";

	/** 新增 */
	public static String ADD = "ADD";

	/** 修改 */
	public static String UPDATE = "UPD";

	/** 删除 */
	public static String DELETE = "DEL";

	/** 客户端原始类型 */
	public static String SOURCETYPE_CLIENT = "0";
	
	/** 中心原始类型 */
	public static String SOURCETYPE_SERVER = "1";
	
	/** 图片类型 */
	public static String IMGTYPE = "type";

	/** 原图 */
	public static String IMGTYPE_ORIGINAL = "0";

	/** 缩略图 */
	public static String IMGTYPE_THUMBNAIL = "1";
	
    /** 返回状态:成功 */
    public static String SUCCESS_SUCCEED = "S00";

    /** 返回状态:全部成功 */
    public static String SUCCESS_DONE = "S01";

    /** 返回状态:部分成功 */
	public static String SUCCESS_START = "S02";

	/** 返回状态:消息的格式错误 */
    public static String ERROR_WRONG_FORMAT = "E00";

    /** 返回状态:没有消息 */
    public static String ERROR_NOT_EXIST = "E01";

    /** 返回状态:失败 */
    public static String ERROR_FAILED = "E02";

    /** 返回状态:没有正确获取到信息 */
    public static String ERROR_NO_MSG = "E03";

    /** 返回报文:影像新增处理数量 */
    public static String ADD_METHOD_COUNT = "C01";

    /** 返回报文:影像修改处理数量 */
    public static String UPD_METHOD_COUNT = "C02";

    /** 返回报文:影像删除处理数量 */
    public static String DEL_METHOD_COUNT = "C03";

    /** 返回报文:处理总数量 */
    public static String METHOD_COUNT = "C99";
}
