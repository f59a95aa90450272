/*
 * Holds one operator's branch number, operator number, password, station and entrust way as plain
 * mutable properties, with no checks on any value. The tests fill one through the setters and
 * either pass it to arsInit or return it from a mocked session; the five String properties then
 * come back under the same names in the echoed answer.
 */
package cn.com.syverio.hssweb;

/**
 * 操作员信息，调用方以"Operator"为键保存在HTTP会话中，供ARConnection组装操作员参数
 */
public class Operator {
  /**
   * Only property kept as an int; the seven echoed columns for function 200 include the other five
   * properties but not this one.
   */
  private int branch_no;
  private String op_branch_no;
  private String operator_no;
  private String op_password;
  private String op_station;
  private String op_entrust_way;

  public int getBranch_no() {
    return branch_no;
  }
  public void setBranch_no(int branch_no) {
    this.branch_no = branch_no;
  }
  public String getOp_branch_no() {
    return op_branch_no;
  }
  public void setOp_branch_no(String op_branch_no) {
    this.op_branch_no = op_branch_no;
  }
  public String getOperator_no() {
    return operator_no;
  }
  public void setOperator_no(String operator_no) {
    this.operator_no = operator_no;
  }
  public String getOp_password() {
    return op_password;
  }
  public void setOp_password(String op_password) {
    this.op_password = op_password;
  }
  public String getOp_station() {
    return op_station;
  }
  public void setOp_station(String op_station) {
    this.op_station = op_station;
  }
  public String getOp_entrust_way() {
    return op_entrust_way;
  }
  public void setOp_entrust_way(String op_entrust_way) {
    this.op_entrust_way = op_entrust_way;
  }
}
