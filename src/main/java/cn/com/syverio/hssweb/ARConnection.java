/*
 * Wraps one native connection to the ARService gateway, identified by its connection number, so a
 * caller can build, send and read a request in a few calls. A pool hands connections out through
 * selected() and takes them back through free(), moving the status among 0 (not connected), 1
 * (idle) and 2 (in use) and recording use and free times for management views. A typical request
 * calls arsInit or arsInitForRequest to build a name/value table, then optional arsSetParam*
 * overrides, then arsProcess, which packs the table, sends it and turns the reply into an
 * ARDataSet. Every Pack*, Send and Receive call goes to native code keyed by the connection
 * number, so all of them depend on ARConnect having set it.
 */
package cn.com.syverio.hssweb;

import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpSession;

import org.apache.commons.beanutils.PropertyUtils;

/**
 * <p>Title: 与ARService微机接口接入组件的连接，由ARConnectionPool管理</p>
 * <p>ARService微机接口接入组件是实现web和微机通信的交换中心</p>
 * <p>本类封装了且不局限ARService接入组件的接口参数调用过程，以最简便模式进行交易数据请求</p>
 */

public class ARConnection
{
  //若干私有变量记录当前连接状态与参数
  //连接状态(0:初始状态,1:有效,2: 占用)
  private int iStatus = 0;
  //当前指令发送ID，最大999999,每次发送递增1,最小为1,设置变量用于多线程模式下的指令跟踪
  private long iSendId = 0;
  //微机地址
  private String sAddress;
  //微机端口
  private String sPort;
  //连接号
  private int iConnectNo = 0;

  //本连接采用的ARService微机接口参数
  private boolean arsEnable = false;
  /**
   * Kept as a string and parsed back with Integer.parseInt in arsProcess, so it must always hold a
   * decimal integer; arsInit sets it from an int, which keeps that true.
   */
  private String arsFunctionNo = "0";
  /**
   * Branch number taken from the operator; it goes into both the pack head and the send call.
   */
  private int arsBranchNo = 0;
  private int arsErrorNo = 0;
  private String arsErrorMsg;
  /**
   * Request table of [name, value] rows: rows 0 to 4 always hold the operator fields, and the rows
   * after them hold the function's configured parameter names in config order. arsProcess sends
   * the rows in this same order.
   */
  private String arsParams[][];
  
  /**
   * Formats only hours, minutes and seconds, so sConnectionBeginTime carries no date part.
   */
  SimpleDateFormat sf=new SimpleDateFormat("HH:mm:ss");
  /**
   * Starts as a single space and is cleared to an empty string by ARDisConnect; any other value is
   * the HH:mm:ss time of the last successful ARConnect.
   */
  private String sConnectionBeginTime =" ";
  //连接申领使用时间（一次从反复从请求到释放的期间）
  private long LConnectionUseBeginTime = 0;
  //连接空闲开始时间（释放时记录，再次申领时清零）
  private long LConnectionFreeTime = 0;

  /**
   * Read-only accessors for management views; they expose state without changing it.
   */
  public String mngGetSAddress(){
    return this.sAddress;
  }
  public String mngGetSPort(){
    return this.sPort;
  }
  public int mngGetiStatus(){
    return this.GetiStatus();
  }
  /**
   * Called only after ARConnect succeeds, so the stored time marks when the link came up, not when
   * it was last handed out.
   */
  private void mngSetSConnectionBeginTime(){
    String t = sf.format(new Date());
    this.sConnectionBeginTime=t;
  }
  public String mngGetSConnectionBeginTime(){
    return this.sConnectionBeginTime;
  }
  /**
   * Clears the free time when the connection is handed out, so a nonzero free time means the
   * connection is currently idle; both values are epoch milliseconds.
   */
  private void mngSetLConnectionUseBeginTime(){
    this.LConnectionFreeTime = 0;
    this.LConnectionUseBeginTime =new Date().getTime();
  }
  public long mngGetLConnectionUseBeginTime(){
        return this.LConnectionUseBeginTime;
  }
  /**
   * Public because the pool may stamp the free time itself; free() also calls it when it moves
   * status 2 back to 1.
   */
  public void mngSetLConnectionFreeTime(){
        this.LConnectionFreeTime = new Date().getTime();
  }
  public long mngGetLConnectionFreeTime(){
    return this.LConnectionFreeTime;
  }


  //ARService微机接口参数设置
  public void arsInit(int iFunctionNo, Operator op, Object FormBean, Object BusinessBean){
    // Stores the function number as text; the same number selects the parameter name list just
    // below.
    this.arsFunctionNo = String.valueOf(iFunctionNo);
    this.arsBranchNo = op.getBranch_no();
    String op_branch_no = op.getOp_branch_no();
    String operator_no = op.getOperator_no();
    String op_password = op.getOp_password();
    String op_station = op.getOp_station();
    String op_entrust_way = op.getOp_entrust_way();

    // The length of this list sets the table size: for example three configured names give 3 + 5 =
    // 8 rows, with the configured names at indexes 5 to 7.
    String temp[] = ARServiceConfig.getParamNameList(this.arsFunctionNo);

    this.arsParams = new String[temp.length + 5][2];

    if (this.arsParams != null) {
      this.arsParams[0][0] = "op_branch_no";
      this.arsParams[1][0] = "operator_no";
      this.arsParams[2][0] = "op_password";
      this.arsParams[3][0] = "op_station";
      this.arsParams[4][0] = "op_entrust_way";
      this.arsParams[0][1] = op_branch_no;
      this.arsParams[1][1] = operator_no;
      this.arsParams[2][1] = op_password;
      this.arsParams[3][1] = op_station;
      this.arsParams[4][1] = op_entrust_way;
      for (int i = 0; i < temp.length; i++) {
        this.arsParams[i + 5][0] = temp[i];
      }

      // Only the configured rows are filled from the beans. Each value comes from FormBean first,
      // then BusinessBean, and falls back to "" so no row reaches the packer as null.
      for (int i = 5; i < this.arsParams.length; i++) {
        this.arsParams[i][1] = this.arsGetBeanAttribute(FormBean, this.arsParams[i][0]);
        if (this.arsParams[i][1] == null) {
          this.arsParams[i][1] = this.arsGetBeanAttribute(BusinessBean, this.arsParams[i][0]);
          if (this.arsParams[i][1] == null) {
            this.arsParams[i][1] = "";
          }
        }
      }

      this.arsEnable = true;
    } else {
      this.arsEnable = false;
    }
  }

  /**
   * Same table layout as arsInit, but the operator is read from the session attribute "Operator",
   * and request parameters are checked before either bean.
   */
  public void arsInitForRequest(int iFunctionNo, HttpServletRequest request, Object FormBean, Object BusinessBean) {

    // Returns early without touching arsParams or arsEnable, so any table built earlier on this
    // pooled connection stays in place.
    if (request == null) {
      System.out.println("request is null,It is not permited by ARservice!");
      return;
    }

    // getSession() creates a session if none exists. If no Operator attribute is stored there, op
    // is null and the getter calls below throw NullPointerException.
    HttpSession session = request.getSession();
    Operator op = (Operator) session.getAttribute("Operator");

    String op_branch_no = op.getOp_branch_no();
    String operator_no = op.getOperator_no();
    String op_password = op.getOp_password();
    String op_station = op.getOp_station();
    String op_entrust_way = op.getOp_entrust_way();

    this.arsFunctionNo = String.valueOf(iFunctionNo);
    this.arsBranchNo = op.getBranch_no();

    String temp[] = ARServiceConfig.getParamNameList(this.arsFunctionNo);

    this.arsParams = new String[temp.length + 5][2];

    if (this.arsParams != null) {
      this.arsParams[0][0] = "op_branch_no";
      this.arsParams[1][0] = "operator_no";
      this.arsParams[2][0] = "op_password";
      this.arsParams[3][0] = "op_station";
      this.arsParams[4][0] = "op_entrust_way";

      this.arsParams[0][1] = op_branch_no;
      this.arsParams[1][1] = operator_no;
      this.arsParams[2][1] = op_password;
      this.arsParams[3][1] = op_station;
      this.arsParams[4][1] = op_entrust_way;

      for (int i = 0; i < temp.length; i++) {
        this.arsParams[i + 5][0] = temp[i];
      }

      for (int i = 5; i < this.arsParams.length; i++) {
        //请求参数优先，其次为FormBean，再次为BusinessBean
        String[] params = request.getParameterValues(this.arsParams[i][0]);
        // A parameter sent more than once is joined with no separator, so values "12" and "34"
        // become "1234". A parameter present with an empty value gives "", which is not null, so
        // the beans are not consulted.
        if (params != null) {
          String param = "";
          for (int r = 0; r < params.length; r++) {
            param += params[r];
          }
          this.arsParams[i][1] = param;
        }
        // Rows start as null in the new array, so this check only falls through to the beans when
        // the request had no such parameter.
        if (this.arsParams[i][1] == null) {
          this.arsParams[i][1] = this.arsGetBeanAttribute(FormBean, this.arsParams[i][0]);
          if (this.arsParams[i][1] == null) {
            this.arsParams[i][1] = this.arsGetBeanAttribute(BusinessBean, this.arsParams[i][0]);
            if (this.arsParams[i][1] == null) {
              this.arsParams[i][1] = "";
            }
          }
        }
      }

      this.arsEnable = true;
    }
    else {
      this.arsEnable = false;
    }
  }

  //通过一个BEAN对象来设置ARService中的参数的值
  public int arsSetParamByBeanAttr(Object Bean, String Attribute){
    int iRet = -1;
    // Does nothing until arsInit or arsInitForRequest has enabled the table, because before that
    // arsParams may be null.
    if(!this.arsEnable || Attribute == null) return iRet;
    for(int i = 0; i < this.arsParams.length; i++){
      if(Attribute.equals(this.arsParams[i][0])){
        this.arsParams[i][1] = this.arsGetBeanAttribute(Bean, Attribute);
        break;
      }
    }
    return iRet;
  }
  //通过参名直接设置ARService中参数
  public int arsSetParamByName(String ParamName, String Value){
    int iRet = -1;
    if(!this.arsEnable || ParamName == null) return iRet;
    for(int i = 0; i < this.arsParams.length; i++){
      if(ParamName.equals(this.arsParams[i][0])){
        this.arsParams[i][1] = Value;
        break;
      }
    }
    return iRet;
  }
  /**
   * Int overload; stores the decimal text of Value in the same way.
   */
  public int arsSetParamByName(String ParamName, int Value){
    int iRet = -1;
    if(!this.arsEnable || ParamName == null) return iRet;
    for(int i = 0; i < this.arsParams.length; i++){
      if(ParamName.equals(this.arsParams[i][0])){
        this.arsParams[i][1] = String.valueOf(Value);
        break;
      }
    }
    return iRet;
  }
  
  //采用设置好的参数数据形式，提交ARService并等待服务器响应,返回结果数据集
  public ARDataSet arsProcess(int timeout){
    ARDataSet ds=null;
    // When no table was built, it returns an error-type-1 data set carrying arsErrorNo and
    // arsErrorMsg instead of contacting the gateway.
    if(!this.arsEnable){
      ds=new ARDataSet();
      ds.setErrorType(1);
      ds.setErrorSet(this.arsErrorNo,this.arsErrorMsg);
      return ds;
    }

    //按照参数设置，组装要提交的业务包
    PackReset();
    SetHead(this.arsBranchNo,Integer.parseInt(this.arsFunctionNo));
    PackSetRange(this.arsParams.length, 1);
    for(int i1=0;i1<this.arsParams.length;i1++)
      PackAddField(this.arsParams[i1][0]);
    for(int i1=0;i1<this.arsParams.length;i1++)
      PackAddValueStrTrim(this.arsParams[i1][1]);

    // The send result is not checked here; if it fails, SendPack sets the status to 0 and the
    // receive that follows reports the communication failure.
    this.SendPack(this.arsBranchNo,Integer.parseInt(this.arsFunctionNo));
    try {
      //等待服务器给出执行结果(全部数据）
      ds = this.ReceivePack(timeout);
    }
    catch (Exception ex) {
      ds=null;
    }
    return ds;

  }
  //根据属性名从Bean中读取字符串值
  private String arsGetBeanAttribute(Object bean, String AttributeName){
    String s = null;
    if(bean == null) return s;
    try{
      s = (String)PropertyUtils.getSimpleProperty(bean,AttributeName);
    }catch(Exception e){
      s = null;
    }
    return s;
  }





  //构造函数
  public ARConnection(){
    this.iStatus = 0;
    this.iConnectNo = 0;
  }
  public void SetiStatus(int jStatus) {
    iStatus = jStatus;
  }
  public int GetiStatus(){
    return this.iStatus;
  }






  //按文件分隔符判断系统类型，分隔符为'/'时返回true
  private boolean isUnix() {
    // A '/' separator counts as Unix; this choice decides between reconnect and full
    // re-initialisation, and between disconnect and reconnect after failures.
    char Os = System.getProperty("file.separator").charAt(0);
    boolean unix;
    if (Os == '/') {
      unix = true;
    }
    else {
      unix = false;
    }

    return unix;
  }






  //当前连接处于初始状态时尝试重连，成功返回true，并且将iStatus置2占用状态
  public synchronized boolean isDisConnect(){
    int iRet = -1;
    if(this.GetiStatus() == 0){
      // On non-Unix systems the existing native connection number is reused through ReConnect. A
      // missing native entry point leaves the status at 0 and returns false.
      if(!isUnix()){
        //直接尝试重连
        try{
          iRet = this.ReConnect();
          if(iRet < 0){
            this.SetiStatus(0);
          }else{
            this.SetiStatus(2);
            this.mngSetLConnectionUseBeginTime();
            return true;
          }
        }catch (UnsatisfiedLinkError ex) {
          System.out.println("isDisConnect "+ex.getMessage()
            );
          this.SetiStatus(0);
        }
      }else{
        //重新初始化后再进行连接
        try{
          // On Unix the native library is initialised again and a fresh connection is opened with
          // the stored address and port. If the entry point is missing, the pool reloads the
          // library and this call reports failure, so a later call can retry.
          iRet = this.ARInit();
        }catch (UnsatisfiedLinkError ex) {
          //无法找到函数入口点
          // 加载失败,尝试重新加载类库
          ARConnectionPool pool = ARConnectionPool.getHandle();
          pool.loadARlib();
          iRet = -1;
        }
        if(iRet == 0){
          // ARConnect sets the status to 1 on success, and the line after it raises it to 2 so the
          // caller owns it. ARConnect returns a connection number, so this branch claims the
          // connection only when that number is exactly 0.
          iRet = this.ARConnect(this.sAddress,this.sPort);
        }
        if(iRet == 0){
          this.SetiStatus(2);
          this.mngSetLConnectionUseBeginTime();
          return true;
        }
      }
    }
    return false;
  }

  //若当前连接有效则置为占用并返回true,已被占用返回false,否则尝试重连
  public synchronized boolean selected(){
    boolean bRet = false;

    if(iStatus == 1){
      this.SetiStatus(2);
      this.mngSetLConnectionUseBeginTime();
      bRet =true;
    }
    else if(iStatus == 2){
      bRet = false;
    }
    else{
      bRet = isDisConnect();
    }
    return bRet;
  }

  //封装C类库方法
  public static int ARInit(){
    return ARInitC();
  }
  public static int ARUnInit(){
    return ARUnInitC();
  }
  /**
   * Records the address and port first so ReConnect and isDisConnect can reuse them later. A
   * negative native result means failure and leaves the status at 0; otherwise the connection
   * becomes idle (1) and the result is kept as the connection number.
   */
  public int ARConnect(String Address,String Port,String sDesPass){
    this.sAddress = Address;
    this.sPort = Port;
    this.iConnectNo = ARConnectC(Address,Port,sDesPass);
    if (this.iConnectNo < 0) {
      this.iStatus = 0;
    }
    else {
      this.iStatus = 1;
      this.mngSetSConnectionBeginTime();
    }
    return this.iConnectNo;
  }
  /**
   * Same as the three-argument form, with an empty string passed as the third native argument.
   */
  public int ARConnect(String Address,String Port){
    this.sAddress = Address;
    this.sPort = Port;
    this.iConnectNo = ARConnectC(Address,Port,"");
    if(this.iConnectNo < 0){
      this.iStatus = 0;
    }else{
      this.iStatus = 1;
      this.mngSetSConnectionBeginTime();
    }
    return this.iConnectNo;
  }
  //释放连接
  public int ARDisConnect(){
    // Resets the Java-side state before the native call, so the connection counts as status 0 even
    // if the native disconnect fails.
    this.iStatus = 0;
    this.LConnectionUseBeginTime = 0;
    this.LConnectionFreeTime = 0;
    this.sConnectionBeginTime = "";
    return ARDisConnectC(this.iConnectNo);
  }
  //封装C类库方法
  public int SendPack(int BranchNo,int FuncNo){
    //自增1，并在可用范围内确保＞=1
    this.iSendId = this.iSendId + 1;
    // With the ID starting at 0, the first send uses 1; after 999999 the next increment gives
    // 1000000, which wraps back to 1. This keeps IDs between 1 and 999999 for matching replies in
    // ReceivePack.
    if(this.iSendId > 999999) this.iSendId = 1;
    int iRet = SendPackC(this.iConnectNo,BranchNo,FuncNo,this.iSendId);
    if(iRet < 0){
      this.SetiStatus(0);
    }
    return iRet;
  }
  //SenderID参数不使用，发送ID由内部生成
  public int SendPack(int BranchNo,int FuncNo,long SenderID){
    return SendPack(BranchNo,FuncNo);
  }
  //接收数据包，TimeOut单位为毫秒
  public ARDataSet ReceivePack(int TimeOut)  throws  IOException{
    long lStartTime = new Date().getTime();
    int iRows = 0;
    int iCols = 0;
    int iRet = 0;
    int iErrorNo = 0;
    String sErrorMsg = null;
    while(true){
      // Each native receive may itself wait up to TimeOut, so the total wait can exceed TimeOut
      // when several mismatched replies arrive.
      iRet = ReceivePackC(this.iConnectNo,TimeOut);
      if(iRet < 0) break;
      //多线程下检测
      if(GetSenderId() == this.iSendId){
        break;
      }
      else{
        if (isUnix()) {
          try {
            Thread.sleep(100);
          }
          catch (Exception ex) {
            throw new IOException(
                "线程异常:" + ex.getMessage());
          }
        }
        //检测是否超时,超时返回错误
        if(new Date().getTime()-lStartTime>=TimeOut){
          ARDataSet arDataSet= new ARDataSet();
          arDataSet.setErrorType(-1);
          arDataSet.setErrorSet(iRet,"组件执行超时");
          return arDataSet;
        }
      }
    }

    // Error number 0 means business data; any other number is a server-side error returned as
    // error type 1 with the native message.
    if(iRet >= 0){
      //读取返回的错误号与错误信息
      iErrorNo = GetARErrorNo();
      sErrorMsg = GetARErrorMsg();
      if(iErrorNo == 0){
        //业务数据正常
        iRows = PackRecordCount();
        iCols=PackFieldCount();
        ARDataSet arDataSet= new ARDataSet(iRows,iCols);
        // ARDataSet uses 1-based rows and columns while the native column index is 0-based, hence
        // j-1. PackMoveBy(1) moves the native cursor to the next record after each row is copied.
        for(int i=1;i<=iRows;i++){
          for(int j=1;j<=iCols;j++){
            String svalue = PackValueStr(j-1);
            arDataSet.setValue(i,j,svalue);
          }
          PackMoveBy(1);
        }
        // Field names are read once after all rows, since they do not depend on the cursor
        // position.
        for(int j=1;j<=iCols;j++){
          String sfieldname = PackGetFieldName(j-1);
          arDataSet.setFieldName(j,sfieldname);
        }
        arDataSet.setErrorType(0);
        return arDataSet;
      }else{
        //服务器返回出错信息
        ARDataSet arDataSet= new ARDataSet();
        arDataSet.setErrorType(1);
        iRows = PackRecordCount();
        iCols=PackFieldCount();
        arDataSet.setErrorSet(iErrorNo,sErrorMsg);
        return arDataSet;
      }

    } else{
      //通信失败时断开或重连底层组件
      if (isUnix()) {
        this.ARDisConnect();
        this.SetiStatus(0);
      }
      else {
        iRet = this.ReConnect();
        if (iRet >= 0) {
          this.SetiStatus(1);
        }
        else {
          this.SetiStatus(0);
        }
      }
      ARDataSet arDataSet= new ARDataSet();
      arDataSet.setErrorType(-1);
      arDataSet.setErrorSet(iRet,"组件通信错误");
      return arDataSet;
    }
  }

  public int PackInit(){
    return PackInitC(this.iConnectNo);
  }
  public int PackUnInit(){
    return PackUnInitC(this.iConnectNo);
  }
  public void PackReset(){
    PackResetC(this.iConnectNo);
  }
  public int PackSetRange(int iFieldCount,int iRecordCount){
    return PackSetRangeC(this.iConnectNo, iFieldCount, iRecordCount);
  }
  public int PackSetRecordCount(int iStartPos,int iRecordCount){
    return PackSetRecordCountC(this.iConnectNo,iStartPos,iRecordCount);
  }
  public int PackAddField(String FieldName){
    return PackAddFieldC(this.iConnectNo, FieldName);
  }
  public void PackAddValueStr(String sValue){
    // Null becomes an empty value so the field count and value count still match. getBytes uses
    // the platform default charset, so non-ASCII text depends on the JVM encoding.
    if(sValue == null) sValue = "";
    byte[] q = sValue.getBytes();

    PackAddValueStrC(this.iConnectNo,q);
  }
  public void PackAddValueStrTrim(String sValue){
    if (sValue == null) sValue = "";
    byte[] q = sValue.getBytes();

    PackAddValueStrTrimC(this.iConnectNo, q);
  }
  /**
   * Passes key 0 to Encode; a null or blank input becomes "" and is added as an empty value.
   */
  public void PackAddValueStrEncode(String sValue){
    String lastpassword = Encode(sValue,0);
    PackAddValueStrTrim(lastpassword);
  }
  public int PackAddValueInt(int iValue){
    return PackAddValueIntC(this.iConnectNo,iValue);
  }
  /**
   * Column index is 0-based; the native bytes are decoded with the platform default charset.
   */
  public String PackValueStr(int iCol){
    return new String(PackValueStrC(this.iConnectNo,iCol));
  }
  /**
   * Null or whitespace-only input returns "" without reaching the native encoder; otherwise the
   * text is converted to default-charset bytes and back.
   */
  public String Encode(String pwd,int key){
    if(pwd == null || pwd.trim().length() == 0){
      return "";
    }
    byte[] bpwd = pwd.getBytes();
    byte[] benpwd = EncodeC(bpwd,key);
    return new String(benpwd);
  }
  public String PackGetFieldName(int iCol){
    return new String(PackGetFieldNameC(this.iConnectNo,iCol));
  }
  public void SetHead(int branch,int funcno){
    SetHeadC(this.iConnectNo,branch,funcno);
  }
  /**
   * Only a connection in use (2) returns to idle and gets a free time; calling it on a status 0 or
   * 1 connection does nothing, so a dropped link is not mistaken for an available one.
   */
  public void free(){
    if(this.iStatus == 2){
      this.iStatus = 1;
      this.mngSetLConnectionFreeTime();
    }
  }

  public int PackAddValueFloat(double value,int decimals){
    return PackAddValueFloatC(this.iConnectNo,value,decimals);
  }
  public int PackAddValueChar(char value){
    return PackAddValueCharC(this.iConnectNo,value);
  }
  public int PackLen(){
    return PackLenC(this.iConnectNo);
  }
  public int UnPackInit(){
    return UnPackInitC(this.iConnectNo);
  }
  public int UnPackUnInit(){
    return UnPackUnInitC(this.iConnectNo);
  }
  public void PackFirst(){
    PackFirstC(this.iConnectNo);
  }
  public void PackLast(){
    PackLastC(this.iConnectNo);
  }
  public void PackNext(){
    PackNextC(this.iConnectNo);
  }
  public void PackPrior(){
    PackPriorC(this.iConnectNo);
  }
  /**
   * Moves the native record cursor relative to its current position; ReceivePack uses a step of 1
   * to walk the rows.
   */
  public int PackMoveBy(int iDistance){
    return PackMoveByC(this.iConnectNo,iDistance);
  }
  public int PackGetRecNo(){
    return PackGetRecNoC(this.iConnectNo);
  }
  public int PackSetRecNo(int recNo){
    return PackSetRecNoC(this.iConnectNo,recNo);
  }
  public int PackEof(){
    return PackEofC(this.iConnectNo);
  }
  public int PackBof(){
    return PackBofC(this.iConnectNo);
  }
  public String PackValueStrByName(String fieldName){
    // A null field name is sent as "" so the native call never receives null.
    if (fieldName == null) fieldName="";
    return new String(PackValueStrByNameC(this.iConnectNo, fieldName));
  }
  public int PackValueIntByName(String szFieldName){
    return PackValueIntByNameC(this.iConnectNo,szFieldName);
  }
  public double PackValueFloatByName(String szFieldName){
    return PackValueFloatByNameC(this.iConnectNo,szFieldName);
  }
  public char PackValueCharByName(String fieldName){
    return PackValueCharByNameC(this.iConnectNo,fieldName);
  }
  public int PackValueInt(int col){
    return PackValueIntC(this.iConnectNo,col);
  }
  public double PackValueFloat(int col){
    return PackValueFloatC(this.iConnectNo,col);
  }
  public char PackValueChar(int col){
    return PackValueCharC(this.iConnectNo,col);
  }
  public int PackFieldCount(){
    return PackFieldCountC(this.iConnectNo);
  }
  public int PackRecordCount(){
    return PackRecordCountC(this.iConnectNo);
  }
  /**
   * Reuses the current connection number with the stored address and port; callers read a negative
   * result as failure. The values are printed to standard output on every attempt.
   */
  public int ReConnect(){
    System.out.println("iConnectNo=" + this.iConnectNo + ",sAddress=" + this.sAddress +
                       ",sPort=" + this.sPort);
    return ReConnectC(this.iConnectNo,this.sAddress,this.sPort);
  }
  private String GetARErrorMsg(){
    return new String(GetARErrorMsgC(this.iConnectNo));
  }
  private int GetARErrorNo(){
    return GetARErrorNoC(this.iConnectNo);
  }
  /**
   * Native sender ID of the last reply received on this connection, compared with iSendId to pair
   * replies with requests.
   */
  private long GetSenderId(){
    return GetSenderIdC(this.iConnectNo);
  }

  //封装C类库方法
  private synchronized static native int ARInitC();
  /**
   * The init and uninit calls are static and synchronized on the class, so only one thread at a
   * time initialises or releases the native library.
   */
  private synchronized static native int ARUnInitC();

  /**
   * Every instance native method below takes the connection number from ARConnectC; calling one
   * before a successful connect passes that field's initial value of 0.
   */
  private native byte[] GetARErrorMsgC(int connectNo);
  private native int GetARErrorNoC(int connectNo);
  private native long GetSenderIdC(int connectNo);

  //C类库 START
  private native int ARConnectC(String address,String port,String desPass);
  private native int ARDisConnectC(int connectNo);
  private native int SendPackC(int connectNo,int branchNo,int funcNo,long senderId);
  private native int ReceivePackC(int connectNo,int timeOut);

  private native int PackInitC(int connectNo);
  private native int PackUnInitC(int connectNo);

  private native void PackResetC(int connectNo);
  private native int PackSetRangeC(int connectNo,int fieldCount,int recordCount);
  private native int PackSetRecordCountC(int connectNo,int startPos,int recordCount);
  private native int PackAddFieldC(int connectNo,String fieldName);
  private native int PackAddValueStrC(int connectNo,byte[] value);
  private native int PackAddValueStrTrimC(int connectNo, byte[] value);
  private native int PackAddValueIntC(int connectNo,int value);
  private native int PackAddValueFloatC(int connectNo,double value,int decimals);
  private native int PackAddValueCharC(int connectNo,char value);
  private native int PackLenC(int connectNo);
  private native int UnPackInitC(int connectNo);
  private native int UnPackUnInitC(int connectNo);
  private native void PackFirstC(int connectNo);
  private native void PackLastC(int connectNo);
  private native void PackNextC(int connectNo);
  private native void PackPriorC(int connectNo);
  private native int PackMoveByC(int connectNo,int distance);
  private native int PackGetRecNoC(int connectNo);
  private native int PackSetRecNoC(int connectNo,int recNo);
  private native int PackEofC(int connectNo);
  private native int PackBofC(int connectNo);

  private native byte[] PackValueStrByNameC(int connectNo,String fieldName);
  private native int PackValueIntByNameC(int connectNo,String fieldName);
  private native double PackValueFloatByNameC(int connectNo,String fieldName);
  private native char PackValueCharByNameC(int connectNo,String fieldName);

  private native byte[] PackValueStrC(int connectNo,int col);
  private native int PackValueIntC(int connectNo,int col);
  private native double PackValueFloatC(int connectNo,int col);
  private native char PackValueCharC(int connectNo,int col);
  private native int PackFieldCountC(int connectNo);
  private native int PackRecordCountC(int connectNo);

  private native byte[] EncodeC(byte[] pwd,int key);
  private native byte[] PackGetFieldNameC(int connectNo,int col);
  private native void SetHeadC(int connectNo,int branch,int funcno);
  /**
   * Takes the existing connection number along with the address and port; ReConnect treats a
   * negative result as failure.
   */
  private native int ReConnectC(int connectNo, String address, String port);


}
