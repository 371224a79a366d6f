-- task_id stays the first column: TaskManager reads column 1 of "select *" as the task id.
create table if not exists hydra_task (
	task_id bigint primary key,
	case_id varchar(64),
	priority bigint,
	special_priority bigint,
	dynamic_priority bigint,
	static_priority bigint,
	duration bigint,
	type int,
	state int,
	start_time bigint,
	end_time bigint,
	automate int,
	name varchar(128),
	ticket_id bigint,
	packet_count bigint default 0
) default charset = utf8mb4;

create table if not exists hydra_flowentry (
	task_id bigint,
	packet_count bigint,
	state int,
	end_time bigint
) default charset = utf8mb4;
